/*
 * Imports an SD file by reading it record by record, where each record ends at a "$$$$" line. Each
 * record runs as an SDFSlice task on a fixed-size thread pool. The reading thread throttles how
 * fast it submits work. It stops at end of input, on cancellation from the progress monitor, or as
 * soon as any finished slice reports a parse error or an invalid location. Finished slices are
 * appended by a callback to a synchronized list, in completion order rather than file order.
 * importSDF returns only after the pool has terminated.
 */
package com.dalvefen.dataio;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the SD file parsing & import. The file is cut into slices, one per sample, which are
 * parsed in a thread pool sized by the number of available processors.
 *
 */
public class SDFMultithreadedImporter {
    private static final Logger m_log = LogManager.getLogger(SDFMultithreadedImporter.class);
    private Frame frame;
    private File sdFile;
    private boolean convert2Dto3D;
    private SDFSlice.NameSampleBy nameBy;
    private File subDirectory;
    private String nameByString;
    private boolean addMissingHydrogens;
    private boolean formBonds;

    /**
     * The same map is handed to every slice, and SDFSlice fills its contents.
     */
    private HashMap<String,Integer> filesAdded;

    /**
     * Once the progress monitor sets it, it stays true, because the loops combine it with |=.
     */
    private boolean cancelled;

    /**
     * Set by slice callbacks on pool threads and read by the reading loop; volatile makes the
     * change visible across threads.
     */
    private volatile boolean sdfError;

    private List<SDFSlice> csfSamples;
    public SDFMultithreadedImporter(Frame frame, File sdFile, boolean convert2Dto3D, SDFSlice.NameSampleBy nameBy, File subDirectory, String nameByString, boolean addMissingHydrogens, boolean formBonds) {
        this.frame = frame;
        this.sdFile = sdFile;
        this.convert2Dto3D = convert2Dto3D;
        this.nameBy = nameBy;
        this.subDirectory = subDirectory;
        this.nameByString = nameByString;
        this.addMissingHydrogens = addMissingHydrogens;
        this.formBonds = formBonds;
        filesAdded = new HashMap<>();
    }

    public void importSDF() throws IOException {
        try (InputStream inStream = new FileInputStream(sdFile)) {
            ProgressMonitorInputStream progressStream = new ProgressMonitorInputStream(frame,
                                                                                       "Reading " + sdFile.getAbsolutePath(), inStream);
            InputStreamReader inputStream = new InputStreamReader(progressStream);
            BufferedReader sdfReader = new BufferedReader(inputStream);
            ProgressMonitor progressMonitor = progressStream.getProgressMonitor();
            LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
            // Example: with 8 processors there are 8 threads when converting 2D to 3D and 7
            // otherwise. A single processor without conversion gives 0, which is raised to 1.
            int threads = Runtime.getRuntime().availableProcessors();
            if (!convert2Dto3D) {
                threads--;
            }
            if (threads < 1){threads=1;}
            try (ThreadPoolExecutor executor =
                        new ThreadPoolExecutor(threads, threads, 1, TimeUnit.MINUTES, taskQueue)) {
                int sampleNumber = 0;
                csfSamples = Collections.synchronizedList(new LinkedList<SDFSlice>());
                // Pending work beyond the pool size may reach this many tasks before reading
                // pauses. Example: with 4 threads and conversion on, 20 submitted and 11 completed
                // gives 20 − 11 − 4 = 5 > 4, so the loop sleeps 100 ms and checks again.
                int taskSurplus = convert2Dto3D ? threads : 5000;
                while (!(cancelled |= progressMonitor.isCanceled()) && !sdfError) {
                    BufferedReader sampleReader = getSDFSlice(sdfReader);
                    // A null slice means the rest of the input held no non-empty line.
                    if (sampleReader == null) {
                        break;
                    }
                    // Don't submit too many tasks at once, wait until the surplus has been worked off
                    while (
                            (!(cancelled |= progressMonitor.isCanceled()) && !sdfError) &&
                            executor.getTaskCount() - executor.getCompletedTaskCount() - executor
                                    .getMaximumPoolSize() > taskSurplus
                        ) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            // that's fine
                        }
                        m_log.debug(String.format("submitted: %d, completed %d, pool size %d",
                                                  executor.getTaskCount(), executor.getCompletedTaskCount(), executor.getMaximumPoolSize()));

                    }
                    // Sample numbers follow file order starting at 0, while the callbacks may fire
                    // in any order.
                    SDFSlice sdfSlice =
                            new SDFSlice(sampleNumber++, nameBy, sampleReader, subDirectory, nameByString,
                                         convert2Dto3D, addMissingHydrogens, formBonds, filesAdded, new SDFSlice.SDFProcessor() {
                                    @Override
                                    synchronized public void csfSampleReady(SDFSlice slice) {
                                        csfSamples.add(slice);
                                        // A single failing slice stops further reading, and the
                                        // slices still queued are cancelled below.
                                        if (slice.getParseException() != null ||
                                                slice.getSDFLocation() == MDLReader.Location.INVALID) { sdfError = true; }
                                    }
                                }
                            );
                    // Wrapping the slice in a FutureTask means the executor queue holds FutureTask
                    // objects, which the purge below needs in order to cancel work that has not
                    // started.
                    FutureTask<?> task = new FutureTask<Void>(sdfSlice, null);
                    executor.execute(task);
                }
                sdfReader.close();
                // On cancellation or a sample parse error purge the pending tasks
                if (cancelled || sdfError) {
                    if (cancelled) {
                        m_log.info(String.format("SDF slicing has been cancelled, purging all tasks, there are %d task", executor.getTaskCount()));
                    } else if (sdfError) {
                        m_log.info(String.format("SDF error occurred, purging all tasks, there are %d task", executor.getTaskCount()));
                    }
                    BlockingQueue<Runnable> allTasks = executor.getQueue();
                    for (Runnable task : allTasks) {
                        // cancel(false) does not interrupt slices that are already running; they
                        // finish and may still add to the sample list.
                        if ((task instanceof FutureTask) && ! ((FutureTask)task).isDone() ) {
                            // cancel the tasks that have not run yet
                            ((FutureTask)task).cancel(false);
                        }
                    }
                    executor.shutdown();
                    m_log.info("All pending tasks cancelled, executor shut down");
                    try {
                        // Waits at most 10 seconds; the polling loop below keeps waiting after
                        // that until every running slice ends.
                        executor.awaitTermination(10, TimeUnit.SECONDS);
                        m_log.info("pending tasks terminated within 10s");
                    } catch (InterruptedException ie) {
                        m_log.info("pending tasks did not terminate within 10s");
                    }
                } else {
                    m_log.info("All SDF tasks have been submitted");
                    executor.shutdown();
                }
                // Makes sure every task that ran has finished, so the sample list is complete when
                // importSDF returns.
                while (!executor.isTerminated()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        // fine
                    }
                }
                m_log.info("Executor terminated");
            }
        }
    }

    public boolean isCancelled() { return cancelled; }

    // this should only be called after importSDF was started
    public List<SDFSlice> getImportedSamples() { return csfSamples; }

    public HashMap<String,Integer> getFilesAdded() {
        return(filesAdded);
    }

    /**
     * Collects lines up to and including the next line that starts with "$$$$", each ending with
     * "\n". It stops earlier at end of input or when the reader reports nothing ready. It returns
     * null when none of the collected lines is non-empty, such as blank lines after the last
     * record, and that ends the import.
     */
    private BufferedReader getSDFSlice(BufferedReader sdfReader) throws IOException {
        String slice = "";
        boolean anyContent = false;
        while (sdfReader.ready()) {
            String inbuff = sdfReader.readLine();
            if (inbuff == null) {
                break;
            }
            anyContent |= inbuff.length() > 0;
            slice += inbuff + "\n";
            if (inbuff.length()>3 && inbuff.substring(0,4).equals("$$$$"))
            {
                break;
            }
        }
	    return anyContent ? new BufferedReader(new StringReader(slice)) : null;
    }

}
