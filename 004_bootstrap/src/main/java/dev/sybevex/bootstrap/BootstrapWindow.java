/*
 * Shows an undecorated, always-on-top Swing window that reports download, verification and install
 * progress for an Offer. open builds the window on the event dispatch thread and waits for it, and
 * it returns null when headless, so callers must allow for no window. The status methods may be
 * called from any thread, because each one posts its label and bar changes with invokeLater. close
 * disposes the frame with invokeAndWait, so updates queued earlier on the event queue run before
 * it.
 */
package dev.sybevex.bootstrap;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicProgressBarUI;

final class BootstrapWindow implements AutoCloseable {
	private static final Color BACKGROUND = new Color(8, 6, 12);
	/**
	 * An alpha of 242 leaves the card slightly see-through over the backdrop's glows.
	 */
	private static final Color PANEL = new Color(18, 12, 27, 242);
	private static final Color PURPLE = new Color(178, 79, 255);
	private static final Color PURPLE_DARK = new Color(86, 35, 127);
	private static final Color TEXT = new Color(247, 243, 255);
	private static final Color MUTED = new Color(177, 163, 193);

	private final JFrame frame;
	private final JLabel status;
	private final JLabel detail;
	private final JProgressBar progress;

	private BootstrapWindow(JFrame frame, JLabel status, JLabel detail, JProgressBar progress) {
		this.frame = frame;
		this.status = status;
		this.detail = detail;
		this.progress = progress;
	}

	/**
	 * The lambda cannot assign a local variable, so a one-element array carries the window out.
	 * The calling thread blocks until create has made the frame visible.
	 */
	static BootstrapWindow open(BootstrapProtocol.Offer offer) {
		if (GraphicsEnvironment.isHeadless()) return null;
		BootstrapWindow[] result = new BootstrapWindow[1];
		runAndWait(() -> result[0] = create(offer));
		return result[0];
	}

	void progress(long downloaded, long total, double bytesPerSecond) {
		// Multiplies before dividing to keep integer precision and caps at 100: 3 MiB of 8 MiB
		// gives 3145728*100/8388608 = 37. A total of zero or less shows 0%.
		int percent = total <= 0 ? 0 : (int) Math.min(100L, downloaded * 100L / total);
		// A rate of zero or less means nothing has been measured yet, so the connecting text stays
		// in place of a 0 B/s reading. Both strings are built here, so the posted lambda only
		// touches Swing.
		String speed = bytesPerSecond <= 0.0
			? "Connecting securely..."
			: formatRate(bytesPerSecond) + "  •  " + percent + "%";
		SwingUtilities.invokeLater(() -> {
			progress.setValue(percent);
			detail.setText(speed);
		});
	}

	void verifying() {
		update("Verifying your download...", "Checking size, SHA-256, and Sybevex identity");
	}

	void installing() {
		update("Installing Sybevex...", "Safely replacing the previous production JAR");
	}

	void succeeded() {
		SwingUtilities.invokeLater(() -> {
			status.setText("Sybevex Updated!");
			detail.setText("Starting your modpack now");
			progress.setValue(100);
		});
	}

	void failed() {
		update("Update could not be installed", "Starting the current Sybevex version instead");
	}

	@Override
	public void close() {
		// runAndWait reports failures as RuntimeException; dropping them means close never throws.
		try {
			runAndWait(frame::dispose);
		}
		catch (RuntimeException ignored) {
			// Errors while disposing the window are ignored.
		}
	}

	private void update(String statusText, String detailText) {
		SwingUtilities.invokeLater(() -> {
			status.setText(statusText);
			detail.setText(detailText);
		});
	}

	/**
	 * Must run on the event dispatch thread. It hands the labels and bar it built to the instance,
	 * so later updates change those exact components. Window-close requests are ignored, so only
	 * close() removes the frame.
	 */
	private static BootstrapWindow create(BootstrapProtocol.Offer offer) {
		JFrame frame = new JFrame("Sybevex Updater");
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setUndecorated(true);
		frame.setResizable(false);
		frame.setAlwaysOnTop(true);

		Backdrop backdrop = new Backdrop();
		backdrop.setLayout(new BorderLayout());
		backdrop.setBorder(BorderFactory.createLineBorder(PURPLE_DARK, 1));
		// pack() uses this preferred size, and the backdrop paints its card 25 by 22 pixels inside
		// it.
		backdrop.setPreferredSize(new Dimension(660, 390));

		JPanel content = new JPanel();
		content.setOpaque(false);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(35, 58, 35, 58));

		JLabel logo = logo();
		logo.setAlignmentX(Component.CENTER_ALIGNMENT);
		content.add(logo);
		content.add(Box.createVerticalStrut(12));

		JLabel brand = label("SYBEVEX", 29, Font.BOLD, TEXT);
		content.add(brand);
		content.add(Box.createVerticalStrut(9));

		JLabel status = label("Updating is underway", 19, Font.BOLD, TEXT);
		content.add(status);
		content.add(Box.createVerticalStrut(7));

		JLabel version = label("Downloading Sybevex " + offer.version(), 13, Font.PLAIN, MUTED);
		content.add(version);
		content.add(Box.createVerticalStrut(24));

		JProgressBar progress = new JProgressBar(0, 100);
		progress.setAlignmentX(Component.CENTER_ALIGNMENT);
		progress.setPreferredSize(new Dimension(544, 13));
		// An unbounded maximum width lets BoxLayout stretch the bar across the content width while
		// the height stays at 13.
		progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 13));
		progress.setMinimumSize(new Dimension(240, 13));
		progress.setBorder(BorderFactory.createEmptyBorder());
		progress.setBackground(new Color(39, 27, 53));
		progress.setForeground(PURPLE);
		progress.setUI(new RoundedProgressBarUI());
		content.add(progress);
		content.add(Box.createVerticalStrut(12));

		JLabel detail = label("Connecting securely...", 13, Font.PLAIN, MUTED);
		content.add(detail);
		// The glue takes the spare height, which pushes the safety note to the bottom of the card.
		content.add(Box.createVerticalGlue());

		JLabel safety = label("The update is verified before your game starts", 11, Font.PLAIN,
			new Color(123, 109, 139));
		content.add(safety);

		backdrop.add(content, BorderLayout.CENTER);
		frame.setContentPane(backdrop);
		// pack sizes the frame from the preferred sizes first, so that setLocationRelativeTo(null)
		// centers the final size on screen.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		frame.toFront();
		return new BootstrapWindow(frame, status, detail, progress);
	}

	private static JLabel logo() {
		JLabel label = new JLabel();
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setPreferredSize(new Dimension(104, 104));
		try {
			// If the resource is missing, getResource returns null and ImageIO.read throws
			// IllegalArgumentException, which leads to the glyph fallback. A null result from an
			// unreadable image also falls through to the glyph.
			BufferedImage source = ImageIO.read(SybevexBootstrap.class.getResource("/sybevex-bootstrap-logo.png"));
			if (source != null) {
				Image scaled = source.getScaledInstance(104, 104, Image.SCALE_SMOOTH);
				label.setIcon(new ImageIcon(scaled));
				return label;
			}
		}
		catch (IOException | RuntimeException ignored) {
			// Falls back to a text glyph below.
		}
		label.setText("✦");
		label.setForeground(PURPLE);
		label.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
		return label;
	}

	private static JLabel label(String text, int size, int style, Color color) {
		JLabel label = new JLabel(text, SwingConstants.CENTER);
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setForeground(color);
		label.setFont(new Font(Font.SANS_SERIF, style, size));
		return label;
	}

	/**
	 * Uses binary units and picks the largest unit that keeps the value at or above 1: 1572864 B/s
	 * gives 1.5 MiB/s, and 2048 gives 2 KiB/s. Locale.ROOT keeps the dot as the decimal separator.
	 */
	private static String formatRate(double bytesPerSecond) {
		if (bytesPerSecond >= 1024 * 1024) {
			return String.format(Locale.ROOT, "%.1f MiB/s", bytesPerSecond / (1024 * 1024));
		}
		if (bytesPerSecond >= 1024) {
			return String.format(Locale.ROOT, "%.0f KiB/s", bytesPerSecond / 1024);
		}
		return String.format(Locale.ROOT, "%.0f B/s", bytesPerSecond);
	}

	/**
	 * On the event dispatch thread the operation runs directly, because invokeAndWait would throw
	 * there. Otherwise this thread blocks until the operation is done. An exception thrown by the
	 * operation is unwrapped to its cause.
	 */
	private static void runAndWait(Runnable operation) {
		if (SwingUtilities.isEventDispatchThread()) {
			operation.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(operation);
		}
		catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Sybevex updater UI was interrupted", interrupted);
		}
		catch (InvocationTargetException failure) {
			throw new IllegalStateException("Sybevex updater UI could not start", failure.getCause());
		}
	}

	private static final class Backdrop extends JPanel {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics graphics) {
			// Paints on a copy of the Graphics, so hint, color and stroke changes do not reach
			// child painting. The layers are: background, a faint glow at top-left and another at
			// bottom-right, then the rounded card and its outline.
			Graphics2D canvas = (Graphics2D) graphics.create();
			try {
				canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				canvas.setColor(BACKGROUND);
				canvas.fillRect(0, 0, getWidth(), getHeight());
				canvas.setColor(new Color(88, 31, 132, 58));
				canvas.fillOval(-130, -170, 510, 510);
				canvas.setColor(new Color(167, 67, 235, 35));
				canvas.fillOval(getWidth() - 330, getHeight() - 300, 440, 440);
				canvas.setColor(PANEL);
				canvas.fill(new RoundRectangle2D.Double(25, 22, getWidth() - 50, getHeight() - 44, 28, 28));
				canvas.setColor(new Color(143, 70, 190, 80));
				canvas.setStroke(new BasicStroke(1f));
				// The half-pixel offsets and the one-pixel-smaller size center the one-pixel
				// stroke on pixel centers, so the outline stays sharp with antialiasing.
				canvas.draw(new RoundRectangle2D.Double(25.5, 22.5, getWidth() - 51, getHeight() - 45, 28, 28));
			}
			finally {
				canvas.dispose();
			}
		}
	}

	private static final class RoundedProgressBarUI extends BasicProgressBarUI {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintDeterminate(Graphics graphics, JComponent component) {
			Graphics2D canvas = (Graphics2D) graphics.create();
			try {
				canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int width = progressBar.getWidth();
				int height = progressBar.getHeight();
				canvas.setColor(progressBar.getBackground());
				canvas.fillRoundRect(0, 0, width, height, height, height);
				int fill = (int) Math.round(width * progressBar.getPercentComplete());
				// At 0% no fill is drawn, so only the track shows.
				if (fill > 0) {
					canvas.setColor(progressBar.getForeground());
					canvas.fillRoundRect(0, 0, fill, height, height, height);
				}
			}
			finally {
				canvas.dispose();
			}
		}
	}
}
