/*
 * File chooser filter that shows directories, for navigation, and files whose names CACheFileType
 * recognises as SD files.
 */
package com.dalvefen.dataio;

import com.scigress.CACheFileType;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class SDFFilter extends FileFilter{

    public boolean accept(File f){
        return(CACheFileType.endsWithSDF(f.getName()) || f.isDirectory());
    }

    public String getDescription(){
        return("MDL SD File");
    }

}
