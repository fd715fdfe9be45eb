/*
 * Persists the launcher's app list as index.csv in App's internal directory. loadIndex builds an
 * AppEntry from each line through its string constructor, and saveIndex writes each entry's
 * serialize output on its own line. The two must stay in step, since whatever serialize produces
 * is what the AppEntry constructor must read back. Neither method throws: a failed read gives an
 * empty list, and a failed write shows a toast.
 */
package co.renrerel.home.util;

import android.content.Context;
import android.widget.Toast;

import co.renrerel.home.App;
import co.renrerel.home.R;
import co.renrerel.home.helper.TextFileStore;
import co.renrerel.home.icon.AppEntry;
import co.renrerel.home.icon.AppList;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Reads and writes index.csv in the internal directory, one serialized AppEntry per line.
 */
public class AppIndex {

    public static final String NEWLINE = "\n";

    public final Context context;
    public final File indexFile;

    public AppIndex(Context context) {
        this.context = context;
        // The path is fixed when the index is constructed, so App.getInternalDir() must already be
        // usable at that point.
        indexFile = new File(App.getInternalDir(), "index.csv");
    }

    public AppList loadIndex() {
        String contents;
        try {
            TextFileStore store = new TextFileStore(indexFile);
            contents = store.read();
        } catch (IOException e) {
            // To the caller, a read error looks the same as a missing file: both give an empty
            // list.
            return new AppList();
        }

        AppList appEntries = new AppList();
        if (contents == null) {
            return appEntries;
        }
        // split drops trailing empty strings, so the final newline that saveIndex writes adds no
        // entry; blank lines in the middle remain and are skipped below.
        String[] lines = contents.split(NEWLINE);

        // Blank lines and entries that fail isValid() are dropped.
        for (String line : lines) {
            if (line.length() > 0) {
                AppEntry entry = new AppEntry(context, line);
                if (entry.isValid()) {
                    appEntries.add(entry);
                }

            }
        }
        return appEntries;
    }

    /**
     * Rewrites the whole file. Each entry is followed by a newline, so an empty list writes an
     * empty file.
     */
    public void saveIndex(List<AppEntry> entries) {
        StringBuilder contents = new StringBuilder();
        for (AppEntry entry : entries) {
            contents.append(entry.serialize());
            contents.append(NEWLINE);
        }
        try {
            // TextFileStore.write would create the file anyway; this check only adds a toast when
            // creation fails.
            if(!indexFile.exists()) {
                boolean created = indexFile.createNewFile();
                // A failed create only shows a message; the write is still attempted, and a failed
                // write shows the same message.
                if(!created){
                    Toast.makeText(App.getAppContext(), App.getAppContext().getString(R.string.listError), Toast.LENGTH_LONG).show();
                }
            }
            TextFileStore store = new TextFileStore(indexFile);
            store.write(contents.toString());
        } catch (IOException e) {
            Toast.makeText(App.getAppContext(), App.getAppContext().getString(R.string.listError), Toast.LENGTH_LONG).show();
        }
    }
}
