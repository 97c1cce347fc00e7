// Stand-in for com.leon.lfilepickerlibrary.ui.LFilePickerActivity (LFilePicker, not served): a plain
// list of a folder's entries. A tap on a folder opens it; in file mode a tap picks a file (or marks
// it, in multi mode, up to maxNum) and the result is the "paths" list; in folder mode the button
// returns the open folder as "path". The button (id picker_ok) confirms the choice.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.leon.lfilepickerlibrary.R;
import com.leon.lfilepickerlibrary.model.ParamEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LFilePickerActivity extends Activity {
    private ParamEntity param;
    private File dir;
    private final ArrayList<File> entries = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private ArrayAdapter<File> adapter;
    private TextView pathView;
    private Button addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        param = (ParamEntity) getIntent().getSerializableExtra("param");
        if (param == null) {
            param = new ParamEntity();
            param.setChooseMode(true);
        }
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setText(param.getTitle() == null ? "" : param.getTitle());
        pathView = new TextView(this);
        ListView listView = new ListView(this);
        addButton = new Button(this);
        addButton.setId(R.id.picker_ok);
        root.addView(titleView);
        root.addView(pathView);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(addButton);
        setContentView(root);

        adapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                File f = entries.get(position);
                // Rows are plain text here, with a trailing slash for folders and an "[x]" prefix
                // for marked files, where LFilePicker draws file and folder icons and, in multi
                // mode, a checkbox.
                String name = f.equals(dir.getParentFile()) ? ".." : f.getName();
                if (f.isDirectory()) {
                    name += "/";
                } else if (selected.contains(f.getAbsolutePath())) {
                    name = "[x] " + name;
                }
                view.setText(name);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntry(entries.get(position));
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                if (param.isChooseMode()) {
                    data.putStringArrayListExtra("paths", new ArrayList<>(selected));
                } else {
                    data.putExtra("path", dir.getAbsolutePath());
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
        addButton.setVisibility(param.isChooseMode() && !param.isMutilyMode() ? View.GONE : View.VISIBLE);
        String start = param.getPath();
        open(start != null && new File(start).isDirectory() ? new File(start) : Environment.getExternalStorageDirectory());
    }

    private void onEntry(File f) {
        if (f.isDirectory()) {
            open(f);
        } else if (!param.isMutilyMode()) {
            selected.clear();
            selected.add(f.getAbsolutePath());
            addButton.performClick();
        } else if (!selected.remove(f.getAbsolutePath())) {
            if (param.getMaxNum() > 0 && selected.size() >= param.getMaxNum()) {
                Toast.makeText(this, "max " + param.getMaxNum(), Toast.LENGTH_SHORT).show();
                return;
            }
            selected.add(f.getAbsolutePath());
            showCount();
        } else {
            showCount();
        }
    }

    private void open(File folder) {
        dir = folder;
        entries.clear();
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
        }
        // A folder that is empty, or that listFiles cannot read, shows only the parent row here,
        // with none of the notFoundFiles message that LFilePicker displays.
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory() || (param.isChooseMode() && accepts(f))) {
                    entries.add(f);
                }
            }
        }
        pathView.setText(folder.getAbsolutePath());
        adapter.notifyDataSetChanged();
        showCount();
    }

    private boolean accepts(File f) {
        String[] types = param.getFileTypes();
        if (types != null && types.length > 0) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            boolean match = false;
            for (String t : types) {
                match |= name.endsWith("." + t.toLowerCase(Locale.ROOT));
            }
            if (!match) {
                return false;
            }
        }
        long size = param.getFileSize();
        return size <= 0 || (param.isGreater() ? f.length() > size : f.length() < size);
    }

    private void showCount() {
        String text = param.getAddText() == null ? "OK" : param.getAddText();
        addButton.setText(param.isChooseMode() ? text + " (" + selected.size() + ")" : text);
        adapter.notifyDataSetChanged();
    }
}
