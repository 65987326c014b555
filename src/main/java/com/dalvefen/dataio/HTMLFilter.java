/*
 * A Swing file-chooser filter that lets through every directory, so the user can still navigate,
 * and any file whose name CACheFileType.endsWithHTML accepts.
 */
package com.dalvefen.dataio;

import com.scigress.CACheFileType;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class HTMLFilter extends FileFilter {

    public HTMLFilter() {
        
    }

    @Override
    public boolean accept(File f) {
        return CACheFileType.endsWithHTML(f.getName()) || f.isDirectory();
    }

    @Override
    public String getDescription() {
        return "HTML file";
    }    
    
}
