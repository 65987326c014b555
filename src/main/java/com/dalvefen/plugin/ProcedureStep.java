/*
 * Describes one engine-bound unit of a procedure: engine name, ID, chemical-sample flag, requested
 * process and node counts, and an ordered map from file names to transferrable type codes. The
 * engine reference is transient, so a serialized step keeps only the engine name and must be bound
 * again after it is read. When an engine is bound, setEngine passes it the step's requested
 * process count.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.IComputeEngine.TransferrableFiles;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * ProcedureStep class encapsulates the IO file lists and tuning options
 * of an individual procedure as well as pointers to the engine that has been
 * set to pick this procedure for calculation
 */
public class ProcedureStep implements Serializable, Cloneable
{
    /** Automatic serialVersionUID generated */
    private static final long serialVersionUID = -3158773159146119557L;
    private String engineName;
    private String id;
    private boolean requiresChemSamp;
    private int numberOfRequestedProcesses = 1;
    private int numberOfRequestedNodes = 1;
    /*
     * Maps file names to transferrable file type codes, keeping the order
     * in which the files were added
     */
    private LinkedHashMap<String, String> files;
    /**
     * Transient, so it is null after deserialization.
     */
    private transient IComputeEngine engine;
    
    public ProcedureStep(String engineName, String id)
    {
        this.engineName = engineName;
        this.id = id;
        // LinkedHashMap keeps insertion order; adding an existing file name again replaces its
        // type but keeps its original position.
        files = new LinkedHashMap<String, String>();
    }
    
    public String getEngineName()
    {
        return engineName;
    }
    
    public String getID()
    {
        return id;
    }
    
    public void addFile(String fileName, TransferrableFiles type)
    {
        files.put(fileName, type.code());
    }
    
    /**
     * Linear scan that returns the first file, in insertion order, with that type code, or null if
     * there is none.
     */
    public String getFile(TransferrableFiles type)
    {
        for(String fileName : files.keySet())
        {
            if(files.get(fileName).equals(type.code())) return fileName;
        }
        
        return null;
    }
    
    public Set<String> getFiles()
    {
        // Returns the map's live key view, so removing from it also removes files from the step.
        return files.keySet();
    }
    
    public TransferrableFiles getFileType(String fileName)
    {
        return TransferrableFiles.byCode(files.get(fileName));
    }
    
    public void setRequiresChemicalSample(boolean requires)
    {
        this.requiresChemSamp = requires;
    }
    
    public boolean isRequiresChemicalSample()
    {
        return requiresChemSamp;
    }
    
    public void setEngine(IComputeEngine engine)
    {
        // Binding is allowed only onto an unbound step, or to clear the engine; rebinding needs a
        // null first.
        assert this.engine == null || engine == null;
        // The process count is copied at bind time; a later setNumberOfRequestedProcesses call
        // does not reach an engine that is already bound.
        if(engine != null) engine.setNumberOfRequestedProcesses(numberOfRequestedProcesses);
        this.engine = engine;
    }
    
    public IComputeEngine getEngine()
    {
        return engine;
    }
    
    @Override
    public String toString()
    {
        return id;
    }

    public int getNumberOfRequestedProcesses()
    {
        return numberOfRequestedProcesses;
    }

    public void setNumberOfRequestedProcesses(int numberOfRequestedProcesses)
    {
        this.numberOfRequestedProcesses = numberOfRequestedProcesses;
    }

    public int getNumberOfRequestedNodes()
    {
        // Stored values below 1, e.g. 0 or -3, are reported as 1.
        return Math.max(1, numberOfRequestedNodes);
    }

    public void setNumberOfRequestedNodes(int numberOfRequestedNodes)
    {
        this.numberOfRequestedNodes = numberOfRequestedNodes;
    }
    
    /* Shallow copy */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The shallow copy shares the same files map and engine with the original.
        return super.clone();
    }
}
