package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.ProgressDialog;
import com.scigress.ResourceManager;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.dialog.ReadFileFilters;

import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class PDBReader extends MoleculeReaderAdapter
{
    private JFrame frame;

    public ChemicalSample read(InputStream inputStream, String path, ImportLog importLog) throws CACheException
    {
        ChemicalSample chemicalSample = new ChemicalSample(path, CACheFileType.PDB);
        chemicalSample.setPath(chemicalSample.getPath());

        // Show a progress dialog only when no import log is collecting messages
        ProgressDialog progressDialog = null;
        if (importLog == null) {
            progressDialog = new ProgressDialog(
                    frame, ResourceManager.getResource("OPENING_PDB"),
                    ResourceManager.getResource("OPENING_PDB_RUNNING"),
                    ResourceManager.getResource("OPENING_PDB_CANCEL"));
            progressDialog.setVisible(true);
        }

        PDBReaderExecutor readPDB = new PDBReaderExecutor(chemicalSample, inputStream, path);
        Thread reader = new Thread(readPDB);
        // what the reading thread throws (a file it cannot read) fails the reading
        final Throwable[] failure = new Throwable[1];
        reader.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        reader.start();
        while (reader.isAlive())
        {
            try
            {
                Thread.sleep(100);
                if (importLog == null) {
                    if (!progressDialog.isCancelled()) {
                        progressDialog.setProgressMessage("Formed " + chemicalSample.getBondsTable().size() + " bonds");
                    }
                    if (progressDialog.isCancelled()) {
                        readPDB.stopProcess();
                    }
                }
            }
            catch (InterruptedException ie)
            {
            }
        }
        if (importLog == null) {
            progressDialog.setVisible(false);
            progressDialog.dispose();
        }
        if (failure[0] != null) {
            throw failure[0] instanceof CACheException ? (CACheException) failure[0] : new CACheException(failure[0]);
        }

        for (String message : readPDB.getMessages()) {
            if (importLog == null) JOptionPane.showMessageDialog(
                    frame, message,
                    ResourceManager.getResource("WARNING_TITLE"),
                    JOptionPane.INFORMATION_MESSAGE);
            else importLog.addMessage(message);
        }


        if (readPDB.isStopped()) return null;

        return chemicalSample;

    }

    /**
     * Return a list of the file filters this reader can use, if any
     *
     * @return There are some readers that can read several formats so they will return several filters.  Others can only
     *         read one format and will return only that filter.
     */
    protected ReadFileFilters[] getSupportedFilters() {
        return new ReadFileFilters[]{ReadFileFilters.PDB};
    }


    public PDBReader(JFrame frame)
    {
        this.frame = frame;
    }

}
