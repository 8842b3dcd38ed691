/*
 * Entry point. It parses KEY=VALUE arguments into settings and drives one run through the client
 * collection: create clients, connect, publish and wait. On request it reconnects and runs a
 * second publishing phase, then finishes and prints statistics. A shutdown hook makes an interrupt
 * stop the run and wait for its cleanup, and the exit code reports whether the run succeeded.
 */
package com.dorlavan.pubsub.sdkperf.core;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;

import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The program: java -jar sdkperf.jar KEY=VALUE ... runs one run and exits with 0, or 1 when the
 * settings are refused or the run failed. Without arguments it prints the keys.
 */
public class SdkPerf
{
    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            // With no arguments, main prints usage and returns normally, so the exit code is 0.
            System.out.print(RuntimeProperties.usage());
            return;
        }
        RuntimeProperties rp;
        try
        {
            rp = RuntimeProperties.fromArgs(args);
        }
        catch (IllegalArgumentException e)
        {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
            // This return is never reached, but it lets the compiler treat rp as assigned after
            // the try.
            return;
        }
        System.exit(run(rp, System.out));
    }

    /**
     * One run with the given settings; an interrupt (Ctrl-C) ends it early, still with its
     * statistics. Returns the exit code.
     */
    public static int run(RuntimeProperties rp, PrintStream out)
    {
        AbstractClientCollection collection = new AbstractClientCollection(rp);
        CountDownLatch finished = new CountDownLatch(1);
        // On JVM shutdown, the hook asks the clients to stop and then waits up to 30 seconds for
        // the finally block to count down. This lets statistics and cleanup finish before the
        // process exits.
        Thread hook = new Thread(() -> {
            collection.requestStop();
            try
            {
                finished.await(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
        });
        Runtime.getRuntime().addShutdownHook(hook);
        int rc = 0;
        try
        {
            collection.createClients(out);
            collection.connect();
            collection.startPublishing();
            // A failed wait marks the run as failed but still goes on to print statistics.
            if (!collection.waitForEnd())
            {
                rc = 1;
            }
            // A true result starts a second publishing phase that is timed and checked like the
            // first.
            if (collection.reconnect())
            {
                collection.startPublishing();
                if (!collection.waitForEnd())
                {
                    rc = 1;
                }
            }
            collection.finish();
            collection.printStats(out);
            if (!collection.allConnected())
            {
                System.err.println("Error: not every client is connected at the end of the run (see its state above).");
                rc = 1;
            }
        }
        catch (Exception e)
        {
            // Any failure in the sequence skips the remaining steps but still reaches close.
            System.err.println("Error: " + e.getMessage());
            rc = 1;
        }
        finally
        {
            collection.close();
            // The count down releases a shutdown hook that may be waiting.
            finished.countDown();
            try
            {
                // The hook is removed so a normal return leaves no hook behind. The JVM throws
                // IllegalStateException if shutdown has already begun.
                Runtime.getRuntime().removeShutdownHook(hook);
            }
            catch (IllegalStateException e)
            {
                // already shutting down
            }
        }
        return rc;
    }
}
