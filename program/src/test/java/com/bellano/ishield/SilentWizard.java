package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A wizard file written into a temporary folder and run through the stand-in host's runner:
 * silently in this process (settings restored afterwards), or in a process of its own, for what
 * happens only when the program ends (files deleted on exit) or needs another PATH.
 */
class SilentWizard {

	final File folder;
	final File file;
	/** The runner's printout and log of the last run. */
	String out;

	SilentWizard(File folder, String... lines) throws IOException {
		this.folder = folder;
		file = File.createTempFile("wizard", ".txt", folder);
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	/**
	 * An IS_HOME under the folder whose lib holds the native stand-ins the services copy.
	 */
	File isHome() throws IOException {
		File lib = new File(folder, "ishome/lib");
		if (!lib.isDirectory()) {
			lib.mkdirs();
			File[] natives = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0]).listFiles();
			for (int i = 0; natives != null && i < natives.length; i++) {
				Files.copy(natives[i].toPath(), new File(lib, natives[i].getName()).toPath());
			}
		}
		return lib.getParentFile();
	}

	Wizard run(String... options) throws Exception {
		Properties saved = (Properties)System.getProperties().clone();
		// the OS the beans see is detected once per process: detect it again from os.name
		Field os = OS.class.getDeclaredField("theOS");
		os.setAccessible(true);
		os.set(null, null);
		ByteArrayOutputStream printout = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		try {
			// the host's log lines go to the standard output: into the printout with the rest
			System.setOut(new PrintStream(printout, true, "UTF-8"));
			return WizardRunner.run(args(options), System.out);
		} finally {
			System.setOut(stdout);
			out = printout.toString("UTF-8");
			System.setProperties(saved);
			os.set(null, null);
		}
	}

	/**
	 * Runs the wizard in a new process with the given PATH (null: this one's); returns its exit code.
	 */
	int runInOwnProcess(String path, String... options) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
			WizardRunner.class.getName()));
		command.addAll(Arrays.asList(args(options)));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (path != null) {
			builder.environment().put("PATH", path);
		}
		Process process = builder.start();
		out = new String(readAll(process), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	private String[] args(String[] options) {
		List<String> args = new ArrayList<String>();
		args.add("-silent");
		args.addAll(Arrays.asList(options));
		args.add(file.getPath());
		return args.toArray(new String[args.size()]);
	}

	private static byte[] readAll(Process process) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = process.getInputStream().read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
