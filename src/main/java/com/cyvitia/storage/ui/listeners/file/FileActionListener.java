/*
 * Callbacks for a file row: a tap with its position, or a change of its checked state.
 */
package com.cyvitia.storage.ui.listeners.file;

import com.cyvitia.storage.models.MyFile;

public interface FileActionListener {

    void onFileClicked(int position, MyFile file);
    void onFileChecked(MyFile item, boolean isChecked);
}
