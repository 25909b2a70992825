// Stand-in for the h3r3t1c FileChooser library: a plain folder browser that starts in external
// storage and returns the picked file as the result's data Uri (RESULT_OK).
package com.h3r3t1c.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooser extends ListActivity {

    private final List<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(Environment.getExternalStorageDirectory());
    }

    /** Lists the parent ("..") first, then the folders ("name/"), then the files, each by name. */
    private void show(File dir) {
        setTitle(dir.getPath());
        entries.clear();
        List<String> names = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    entries.add(f);
                    names.add(f.getName() + "/");
                }
            }
            for (File f : files) {
                if (!f.isDirectory()) {
                    entries.add(f);
                    names.add(f.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File picked = entries.get(position);
        if (picked.isDirectory()) {
            show(picked);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            finish();
        }
    }
}
