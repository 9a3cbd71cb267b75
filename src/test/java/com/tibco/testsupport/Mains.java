/*
 * Runs a class's main in a child JVM started from the current java.home with the test class path,
 * and returns its exit code and its merged standard output and error. run, runIn, runWith and tool
 * all end in runWithInput, passing no JVM options and empty input. tool also puts the class's
 * simple name in front of the arguments. The child gets 120 s to end or is killed.
 */
package com.tibco.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in a child JVM on the test class path, since most mains end with System.exit.
 */
public final class Mains {

    /**
     * exitCode is the child's exit status; out holds standard output and error interleaved.
     */
    public record Result(int exitCode, String out) { }

    private Mains() { }

    public static Result run(Class<?> main, String... args) throws Exception {
        return runIn(null, main, args);
    }

    public static Result runIn(File dir, Class<?> main, String... args) throws Exception {
        return runWith(dir, List.of(), main, args);
    }

    /** Runs a command-line tool's main in dir (null: this directory) with its name first, as the launcher passes it. */
    public static Result tool(File dir, Class<?> main, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        // For example, tool(dir, Agent.class, "-timeout", "2") passes main the arguments Agent,
        // -timeout, 2.
        all[0] = main.getSimpleName();
        System.arraycopy(args, 0, all, 1, args.length);
        return runIn(dir, main, all);
    }

    /** As runIn, with JVM options (such as -Dname=value) before the main class. */
    public static Result runWith(File dir, List<String> jvmOptions, Class<?> main, String... args) throws Exception {
        return runWithInput(dir, jvmOptions, "", main, args);
    }

    /** As runWith, with the given text as the program's standard input. */
    public static Result runWithInput(File dir, List<String> jvmOptions, String input, Class<?> main, String... args)
            throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // The options go before -cp and the class name, so the JVM takes them and the program
        // never sees them.
        cmd.addAll(jvmOptions);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main.getName());
        for (String a : args) cmd.add(a);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Without a directory, the child runs in this process's working directory.
        if (dir != null) pb.directory(dir);
        Process p = pb.start();
        // Closing standard input after writing gives the program end of input. With empty input,
        // it is closed at once, so a program that reads input does not wait.
        try (java.io.OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // All output is read before waiting, so the child cannot stall on a full output pipe.
        p.getInputStream().transferTo(buf);
        // A child that has not ended 120 s after its output closes is killed, and the call throws
        // instead of returning a result.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException(main.getName() + " did not end");
        }
        return new Result(p.exitValue(), buf.toString());
    }
}
