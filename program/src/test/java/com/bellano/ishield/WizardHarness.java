package com.bellano.ishield;

import com.installshield.wizard.Wizard;
import com.installshield.wizard.runner.WizardRunner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.rules.ExternalResource;

/**
 * Test helper: runs a wizard file through the runner with its window, in a thread of its own, so
 * that the test can press the buttons; or in a JVM of its own, for settings the code reads once
 * (os.name) and for a working folder of its own.
 */
class WizardHarness
{
	private static final long WAIT = 20000;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final Thread thread;
	private volatile Wizard wizard;
	private volatile Exception failure;

	/**
	 * Starts the runner on args, with its window.
	 */
	WizardHarness(final String... args)
	{
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					wizard = WizardRunner.run(args, new PrintStream(out, true));
				} catch (Exception e) {
					failure = e;
				}
			}
		});
		thread.start();
	}

	/**
	 * The first showing component of type whose text is text (any text when null), waiting for it.
	 */
	<T extends Component> T find(final Class<T> type, final String text) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end)
		{
			final AtomicReference<T> found = new AtomicReference<T>();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (Window w : Window.getWindows())
						if (found.get() == null && w.isShowing())
							found.set(find(w, type, text));
				}
			});
			if (found.get() != null)
				return found.get();
			if (!thread.isAlive())
				break;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " '" + text + "' shown\n" + output());
	}

	/**
	 * The texts of the showing components of type, now.
	 */
	List<String> texts(final Class<? extends Component> type) throws Exception
	{
		final List<String> texts = new ArrayList<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows())
					if (w.isShowing())
						collect(w, type, texts);
			}
		});
		return texts;
	}

	private static void collect(Component c, Class<? extends Component> type, List<String> texts)
	{
		if (type.isInstance(c) && c.isShowing())
			texts.add(text(c));
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				collect(child, type, texts);
	}

	private static <T extends Component> T find(Component c, Class<T> type, String text)
	{
		if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(text(c))))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
			{
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String text(Component c)
	{
		if (c instanceof AbstractButton)
			return ((AbstractButton)c).getText();
		if (c instanceof JLabel)
			return ((JLabel)c).getText();
		if (c instanceof JTextComponent)
			return ((JTextComponent)c).getText();
		return null;
	}

	/**
	 * Presses the showing button with this text once it is enabled.
	 */
	void click(String text) throws Exception
	{
		final AbstractButton button = find(AbstractButton.class, text);
		long end = System.currentTimeMillis() + WAIT;
		while (!button.isEnabled() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		Thread.sleep(300);
	}

	/**
	 * Waits for the wizard to end.
	 */
	Wizard finish() throws Exception
	{
		thread.join(WAIT);
		if (failure != null)
			throw failure;
		if (wizard == null)
			throw new AssertionError("the wizard did not end\n" + output());
		return wizard;
	}

	String output()
	{
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Runs args in a JVM of its own in dir: the runner itself, or with "-window" first, main
	 * below. Returns what it printed.
	 */
	static String fork(File dir, String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path")));
		if (args.length > 0 && args[0].equals("-window"))
			command.add(WizardHarness.class.getName());
		else
			command.add(WizardRunner.class.getName());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			text.write(buffer, 0, n);
		process.waitFor();
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Makes folder/ishome an IS_HOME for the project's services: its lib holds copies of the named
	 * native stand-ins.
	 */
	static File isHome(File folder, String... libraries) throws IOException
	{
		File lib = new File(folder, "ishome/lib");
		lib.mkdirs();
		for (String name : libraries)
			Files.copy(new File(System.getProperty("java.library.path"), System.mapLibraryName(name)).toPath(), new File(lib, System.mapLibraryName(name)).toPath());
		return lib.getParentFile();
	}

	/**
	 * Settings (system properties) of one test, restored after it.
	 */
	static class Settings extends ExternalResource
	{
		private final Map<String, String> saved = new HashMap<String, String>();

		void set(String name, String value)
		{
			if (!saved.containsKey(name))
				saved.put(name, System.getProperty(name));
			System.setProperty(name, value);
		}

		protected void after()
		{
			for (Map.Entry<String, String> setting : saved.entrySet())
				if (setting.getValue() == null)
					System.clearProperty(setting.getKey());
				else
					System.setProperty(setting.getKey(), setting.getValue());
		}
	}

	/**
	 * For fork("-window", ...): shows the wizard's first panel, prints its components (class,
	 * text, "disabled" or "hidden" where so), then cancels the wizard (the panel is the last bean
	 * under GSSwingWizardUI, so Cancel ends it without asking).
	 */
	public static void main(String[] args) throws Exception
	{
		WizardHarness harness = new WizardHarness(Arrays.copyOfRange(args, 1, args.length));
		final Window frame = SwingUtilities.getWindowAncestor(harness.find(AbstractButton.class, "Cancel"));
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				print(frame);
			}
		});
		harness.click("Cancel");
		harness.finish();
		System.exit(0);
	}

	private static void print(Component c)
	{
		System.out.println(c.getClass().getSimpleName() + (c.isEnabled() ? "" : " disabled") + (c.isVisible() ? "" : " hidden")
			+ (text(c) == null ? "" : ": " + text(c)));
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				print(child);
	}
}
