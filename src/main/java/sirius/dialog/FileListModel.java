/*
 * Lists a folder's plain files once, at construction, sorted by path, as names with or without
 * their last extension; the list never changes afterwards and fires no events.
 */
package sirius.dialog;

import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractListModel;

/**
 * The files of one folder, sorted by name. A folder that does not exist lists nothing.
 */
public class FileListModel extends AbstractListModel<String> {

    private final String[] names;

    /**
     * @param withExtension true lists the whole file names, false drops what follows the last dot
     */
    public FileListModel(String folder, boolean withExtension) {
        // Subfolders are filtered out; listFiles returns null when the folder is missing or
        // unreadable.
        File[] files = new File(folder).listFiles(File::isFile);
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            int dot = name.lastIndexOf('.');
            // dot < 1 keeps names with no dot, or with only a leading one, whole: song.mp3 gives
            // song, a.b.mp3 gives a.b, and .wav stays .wav.
            names[i] = withExtension || dot < 1 ? name : name.substring(0, dot);
        }
    }

    public String[] getNames() {
        // Returns a copy, so callers cannot change the model's names.
        return names.clone();
    }

    @Override
    public int getSize() {
        return names.length;
    }

    @Override
    public String getElementAt(int index) {
        return names[index];
    }
}
