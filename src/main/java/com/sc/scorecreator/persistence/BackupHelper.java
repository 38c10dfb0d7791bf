/*
 * Packs the app's stored files into a zip written to a caller-supplied stream, and unpacks such a
 * zip back into saved songs. createBackupFile zips the flat "Program Data" directory.
 * createBackupFile2 zips each non-resource folder under "Songs" as "folder/file" entries, and can
 * also add the deleted folders and deleted songs. restoreFromBackupFile parses each entry into a
 * Song through SongLocalPersistenceHelper, renames it on a name clash, and saves it into the
 * folder named by the entry's first path segment or into a fallback folder. Both writers close the
 * caller's stream through the zip stream.
 */
package com.sc.scorecreator.persistence;

import com.sc.scorecreator.model.music.Song;
import com.sc.scorecreator.render.helper.ApplicationData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupHelper {

    public static String DELETED_SONGS_IN_BACKUP = "$$$_deleted";

    /**
     * Zips each entry directly inside the "Program Data" directory as a top-level zip entry named
     * by its file name alone, copying in 2048-byte chunks. Any IOException is rethrown as an
     * unchecked RuntimeException.
     */
    public static void createBackupFile(OutputStream outputStream) {
        try {
            int BUFFER = 2048;
            byte data[] = new byte[BUFFER];

            ZipOutputStream zipOutputStream =
                    new ZipOutputStream(outputStream);

            File file = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Program Data");
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                String fullName = files[i].getName();
                ZipEntry entry = new ZipEntry(fullName);
                zipOutputStream.putNextEntry(entry);

                int count;
                // Copies until read reports no more bytes; passing count limits each write to the
                // part of the buffer that this read actually filled.
                while ((count = fi.read(data)) > 0) {
                    zipOutputStream.write(data, 0, count);
                }
                zipOutputStream.closeEntry();
                fi.close();
            }
            // Closing the zip stream writes the zip's central directory and also closes the
            // caller's output stream, so nothing can be written to it afterwards.
            zipOutputStream.close();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Entry names keep the song folder as a prefix so that a restore puts each song back in the
     * same folder. For example, file x in Songs/My Songs becomes the entry "My Songs/x".
     */
    public static void createBackupFile2(OutputStream outputStream, boolean withDeletedSongs) {
        try {
            int BUFFER = 2048;
            byte data[] = new byte[BUFFER];

            ZipOutputStream zipOutputStream =
                    new ZipOutputStream(outputStream);

            File file = new File(ApplicationData.appContext.getFilesDir().getPath() + "/Songs");
            File[] folders = file.listFiles();
            for (int i = 0; i < folders.length; i++) {
                File folder = folders[i];

                String folderName = folder.getName();
                // Folders that PersistenceProxy.isResourceFolder recognises as bundled collections
                // are left out of the backup.
                if (!PersistenceProxy.isResourceFolder(folderName)) {
                    File[] files = folder.listFiles();
                    for (int j = 0; j < files.length; j++) {
                        FileInputStream fi = new FileInputStream(files[j]);
                        String fullName = folderName + "/" + files[j].getName();
                        ZipEntry entry = new ZipEntry(fullName);
                        zipOutputStream.putNextEntry(entry);

                        int count;
                        while ((count = fi.read(data)) > 0) {
                            zipOutputStream.write(data, 0, count);
                        }
                        zipOutputStream.closeEntry();
                        fi.close();
                    }
                }
            }

            // Deleted folders keep their own names as the entry prefix, while deleted songs go
            // under a "DeletedSongs/" prefix. On restore, that prefix is taken as a folder name
            // like any other.
            if (withDeletedSongs) {
                File deletedFolders = new File(ApplicationData.appContext.getFilesDir().getPath() + "/DeletedFolders");
                File[] deletedFolderList = deletedFolders.listFiles();
                for (int i = 0; i < deletedFolderList.length; i++) {
                    File folder = deletedFolderList[i];
                    String folderName = folder.getName();
                    File[] songFiles = folder.listFiles();
                    for (int j = 0; j < songFiles.length; j++) {
                        FileInputStream fi = new FileInputStream(songFiles[j]);
                        String fullName = folderName + "/" + songFiles[j].getName();
                        ZipEntry entry = new ZipEntry(fullName);
                        zipOutputStream.putNextEntry(entry);

                        int count;
                        while ((count = fi.read(data)) > 0) {
                            zipOutputStream.write(data, 0, count);
                        }
                        zipOutputStream.closeEntry();
                        fi.close();
                    }
                }

                File deletedSongs = new File(ApplicationData.appContext.getFilesDir().getPath() + "/DeletedSongs");
                File[] deletedSongFiles = deletedSongs.listFiles();
                for (int i = 0; i < deletedSongFiles.length; i++) {
                    FileInputStream fi = new FileInputStream(deletedSongFiles[i]);
                    String fullName = "DeletedSongs/" + deletedSongFiles[i].getName();
                    ZipEntry entry = new ZipEntry(fullName);
                    zipOutputStream.putNextEntry(entry);

                    int count;
                    while ((count = fi.read(data)) > 0) {
                        zipOutputStream.write(data, 0, count);
                    }
                    zipOutputStream.closeEntry();
                    fi.close();
                }
            }
            zipOutputStream.close();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Restores into the "Restored Songs" folder any entry that carries no usable folder name.
     */
    public static void restoreFromBackupFile(InputStream inputStream) throws Exception {
        restoreFromBackupFile(inputStream, "Restored Songs");

    }

    /**
     * Reads the zip entry by entry and saves each one that parses into a named Song. It throws if
     * no song at all was restored; any exception from parsing or saving stops the loop, and the
     * zip stream is still closed.
     */
    public static void restoreFromBackupFile(InputStream inputStream, String folder) throws Exception {
        SongLocalPersistenceHelper persistenceHelper = SongLocalPersistenceHelper.getInstance();

        int BUFFER = 2048;
        byte[] data = new byte[BUFFER];

        Map<String, List<String>> folders = new HashMap<>();
        List<String> outOfFolders = new ArrayList<>();

        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        int restoredSongs = 0;
        try {
        ZipEntry currentEntry = zipInputStream.getNextEntry();
        while (currentEntry != null) {
            String fileName = currentEntry.getName();
            if (fileName.contains("MACOSX")) {
                //skip for some temp file from MAC
                zipInputStream.closeEntry();
                currentEntry = zipInputStream.getNextEntry();
                continue;
            }

            String folderName = null;
            // Splits at the first slash only: "A/B/c" gives folder "A" and file name "B/c". The
            // entry is also recorded under its folder in the folders map.
            if (fileName.contains("/")) {
                int startPos = fileName.indexOf("/");
                folderName = fileName.substring(0, startPos);
                fileName = fileName.substring(startPos + 1);

                if (!folders.containsKey(folderName)) {
                    folders.put(folderName, new ArrayList<String>());
                }
                List<String> fileList = folders.get(folderName);
                fileList.add(fileName);
            } else {
                fileName = currentEntry.getName();
                outOfFolders.add(fileName);
            }

            // The whole entry is buffered in memory. ZipInputStream.read returns -1 at the end of
            // the current entry, so this loop collects exactly this entry's bytes.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int count;
            while ((count = zipInputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, count);
            }
            InputStream is = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            // A null result, meaning the entry is not a song, is skipped and not counted.
            Song song = persistenceHelper.loadFromInputStream(is);
            if (song != null) {
                song.upgradeIfNeeded();
            }

            is.close();
            byteArrayOutputStream.close();
            zipInputStream.closeEntry();
            // Songs with a null or empty name are dropped even when they parsed.
            if (song != null && song.getName() != null && song.getName().length() > 0) {
                // Entries with no folder, or whose first segment is "." or "..", go to the
                // fallback folder. For example, "./song" or "song" lands in "Restored Songs" when
                // called through the one-argument overload.
                if (folderName == null || ".".equals(folderName) || "..".equals(folderName)) {
                    folderName = folder;
                }

                // On a clash, both the display name and the original file name take the generated
                // name, so the save cannot overwrite the existing song.
                if (persistenceHelper.checkNameExists(song.getName(), folderName)) {
                    String newName = persistenceHelper.getNewNameForDuplicatedName(song.getName());
                    song.setName(newName);
                    song.setOriginalFileName(newName);
                }
                persistenceHelper.save(song, folderName);
                ++restoredSongs;
            }

            currentEntry = zipInputStream.getNextEntry();
        }
        } finally {
            zipInputStream.close();
        }

        // An archive with zero usable songs, such as an empty zip, counts as a failure for the
        // caller even though it was read without error.
        if (restoredSongs == 0) {
            throw new Exception("No songs restored!");
        }
    }
}
