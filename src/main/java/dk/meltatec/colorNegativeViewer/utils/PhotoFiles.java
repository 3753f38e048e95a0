/*
 * Locates the app's photo folder on external storage, lists its photos newest first, and moves
 * files between folders. moveFiles recurses through directories and moves every plain file
 * directly into one destination folder.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.os.Environment;

import dk.meltatec.colorNegativeViewer.MainApplication;
import dk.meltatec.colorNegativeViewer.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class PhotoFiles {

    public static File getPhotoFolder() {
        // The folder name comes from a string resource and sits directly under the external
        // storage root.
        String folderName = MainApplication.getAppContext().getString(R.string.photo_save_folder);
        return new File(Environment.getExternalStorageDirectory(), folderName);
    }

    /**
     * A directory's nested files all land directly in destFolder, so the structure is flattened,
     * and the emptied source directories are left in place. Returns false if any single move
     * failed, but keeps moving the rest.
     */
    public static boolean moveFiles(File srcFolder, File destFolder) {

        boolean moveSuccess = true;
        if(srcFolder.isDirectory()){
            // Recursing on each entry means a plain file passed as srcFolder skips this branch and
            // is moved on its own.
            for(String fileName : srcFolder.list()) {
                boolean success = moveFiles(new File(srcFolder ,fileName), destFolder);
                if (!success) {
                    moveSuccess = false;
                }
            }

        } else if(moveFile(srcFolder,destFolder.getPath())) {
            moveSuccess = true;

        } else {
            moveSuccess = false;
        }
        return moveSuccess;
    }

    /**
     * Builds destination/name and renames; renameTo returns false rather than throwing, for
     * example when the target is on another filesystem.
     */
    private static boolean moveFile(File file, String destinationPath) {

        // Construct file destination file path
        destinationPath = destinationPath + File.separator + file.getName();

        // Create destination file
        File destFile = new File(destinationPath);

        // Move file
        return file.renameTo(destFile);
    }

    /**
     * Returns null when the folder does not exist or cannot be read.
     */
    public static File[] listPhotos() {

        // Fetch photofolder
        File photoFolder = getPhotoFolder();

        // Fetch files from photo folder
        File[] photoFiles = photoFolder.listFiles();

        // Sort files if more than one
        if (photoFiles != null && photoFiles.length > 1) {
            // Sorted newest first; arrays with zero or one entry need no sorting.
            Arrays.sort(photoFiles, new ModifiedTimeComparator());
        }

        // Return the files
        return photoFiles;
    }

    private static class ModifiedTimeComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            return compareModifiedTime(o1, o2);
        }

        /**
         * Reversed order: if f1 was modified at 100 and f2 at 200, it returns 1, so f2 sorts
         * before f1.
         */
        public int compareModifiedTime(File f1, File f2) {
            if ( f1.lastModified() < f2.lastModified() ) {
                return 1;

            } else if ( f1.lastModified() == f2.lastModified() ) {
                return 0;

            } else {
                return -1;
            }
        }
    }
}
