package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;

/**
 * Runs the lines of a wizard file with the stand-in host's runner, as a user runs a wizard. The
 * settings ("name=value") go to the runner as -D arguments and are restored afterwards; OS, which
 * keeps the platform it saw first, is made to look at os.name again.
 */
final class JobRun {

	private JobRun() {
	}

	static Wizard silent(File dir, String[] settings, String... lines) throws Exception {
		return run(dir, true, settings, lines);
	}

	/**
	 * Starts the wizard with its window in a thread of its own.
	 */
	static FutureTask<Wizard> start(final File dir, final String[] settings, final String... lines) {
		FutureTask<Wizard> run = new FutureTask<Wizard>(new Callable<Wizard>() {
			public Wizard call() throws Exception {
				return run(dir, false, settings, lines);
			}
		});
		new Thread(run).start();
		return run;
	}

	/**
	 * Waits up to 20 seconds for a showing component of the type in one of the windows; a button
	 * with the text, if one is given.
	 */
	static <T extends Component> T waitFor(Class<T> type, String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				T found = find(type, text, window);
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getName() + " shows");
	}

	private static <T extends Component> T find(Class<T> type, String text, Component c) {
		if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(((AbstractButton) c).getText()))) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(type, text, child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Wizard run(File dir, boolean silent, String[] settings, String... lines) throws Exception {
		File wizardFile = File.createTempFile("job", ".wizard", dir);
		Files.write(wizardFile.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		List<String> args = new ArrayList<String>();
		if (silent) {
			args.add("-silent");
		}
		Map<String, String> saved = new LinkedHashMap<String, String>();
		for (String setting : settings) {
			String name = setting.substring(0, setting.indexOf('='));
			saved.put(name, System.getProperty(name));
			args.add("-D" + setting);
		}
		args.add(wizardFile.getPath());
		PrintStream out = new PrintStream(new FileOutputStream(wizardFile.getPath() + ".out"), true, "UTF-8");
		forgetPlatform();
		try {
			return WizardRunner.run(args.toArray(new String[args.size()]), out);
		} finally {
			out.close();
			for (Map.Entry<String, String> e : saved.entrySet()) {
				if (e.getValue() == null) {
					System.clearProperty(e.getKey());
				} else {
					System.setProperty(e.getKey(), e.getValue());
				}
			}
			forgetPlatform();
		}
	}

	private static void forgetPlatform() throws ReflectiveOperationException {
		Field os = OS.class.getDeclaredField("theOS");
		os.setAccessible(true);
		os.set(null, null);
	}

	/**
	 * An IS_HOME folder with the native stand-in libraries in its lib folder, where the service
	 * manager takes them from.
	 */
	static File isHome(File dir, String... libraries) throws IOException {
		File lib = new File(dir, "ishome/lib");
		lib.mkdirs();
		for (String library : libraries) {
			String name = System.mapLibraryName(library);
			Files.copy(new File(System.getProperty("java.library.path"), name).toPath(), new File(lib, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return lib.getParentFile();
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
