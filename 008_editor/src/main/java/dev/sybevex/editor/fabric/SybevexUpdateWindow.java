/*
 * Shows a desktop Swing window that reports an update's download, verification and installation.
 * open() builds the window on the event dispatch thread and returns null when there is no display;
 * progress(), verifying(), installing(), succeeded() and failed() each queue changes to the shared
 * labels and progress bar onto that thread, so calls from another thread are applied there in the
 * order made. The bar fills up to 90 during download, is set to 90 at verification, 95 at
 * installation and 100 on success, and close() disposes the frame.
 */
package dev.sybevex.editor.fabric;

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
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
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
import javax.swing.plaf.basic.BasicProgressBarUI;

public final class SybevexUpdateWindow implements AutoCloseable {
    private static final Color BACKGROUND = new Color(9, 9, 11);
    private static final Color PANEL = new Color(9, 9, 11);
    private static final Color ACCENT = new Color(155, 106, 221);
    private static final Color OUTLINE = new Color(48, 48, 48);
    private static final Color TEXT = new Color(244, 244, 245);
    private static final Color MUTED = new Color(161, 161, 170);
    private static final Color TERTIARY = new Color(113, 113, 122);

    /**
     * Created on the event dispatch thread in create(); later changes go through invokeLater or
     * runAndWait, since Swing components should only be touched on that thread.
     */
    private final JFrame frame;
    private final JLabel status;
    private final JLabel detail;
    private final JProgressBar progress;

    private SybevexUpdateWindow(JFrame frame, JLabel status, JLabel detail, JProgressBar progress) {
        this.frame = frame;
        this.status = status;
        this.detail = detail;
        this.progress = progress;
    }

    /**
     * The one-element array carries the window out of the lambda, which cannot assign a local
     * variable; runAndWait ensures it is filled before it is read.
     */
    public static SybevexUpdateWindow open(String targetVersion) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        SybevexUpdateWindow[] window = new SybevexUpdateWindow[1];
        runAndWait(() -> window[0] = create(targetVersion));
        return window[0];
    }

    /**
     * Download fills only the first 90% of the bar. Example: 30 MiB of 60 MiB at 1.5 MiB/s shows
     * "1.5 MiB/s  •  50%" with the bar at 45; a total of zero or less shows 0%, and a rate of zero
     * or less drops the speed. Percent is clamped to 100.
     */
    public void progress(long downloadedBytes, long totalBytes, double bytesPerSecond) {
        int percent = totalBytes <= 0 ? 0 : (int) Math.min(100L, downloadedBytes * 100L / totalBytes);
        String text = bytesPerSecond <= 0
                ? percent + "% downloaded"
                : formatRate(bytesPerSecond) + "  •  " + percent + "%";
        int visualProgress = percent * 90 / 100;
        // Values are computed on the caller's thread and only the Swing updates are queued.
        SwingUtilities.invokeLater(() -> {
            progress.setValue(visualProgress);
            detail.setText(text);
        });
    }

    /**
     * The bar and text updates are separate queued tasks but run in submission order on the event
     * dispatch thread.
     */
    public void verifying() {
        SwingUtilities.invokeLater(() -> progress.setValue(90));
        update("Verifying your download...", "Checking the downloaded update");
    }

    public void installing() {
        SwingUtilities.invokeLater(() -> progress.setValue(95));
        update("Installing Sybevex...", "Minecraft will stay closed after installation");
    }

    public void succeeded() {
        SwingUtilities.invokeLater(() -> {
            status.setText("Sybevex Updated!");
            detail.setText("Please relaunch Minecraft yourself to enjoy the latest Sybevex");
            progress.setValue(100);
        });
    }

    /**
     * Leaves the bar where it was, so it still shows how far the update got.
     */
    public void failed() {
        SwingUtilities.invokeLater(() -> {
            status.setText("Update could not be installed");
            detail.setText("Please launch Minecraft and retry the update");
        });
    }

    @Override
    public void close() {
        try {
            runAndWait(frame::dispose);
        } catch (RuntimeException ignored) {
            // Closing the window is best effort.
        }
    }

    private void update(String statusText, String detailText) {
        SwingUtilities.invokeLater(() -> {
            status.setText(statusText);
            detail.setText(detailText);
        });
    }

    /**
     * Must run on the event dispatch thread, as open() ensures. Only status, detail and the bar
     * are kept for later updates; the other labels stay as built.
     */
    private static SybevexUpdateWindow create(String targetVersion) {
        JFrame frame = new JFrame("Sybevex Update");
        // The title-bar close button does nothing, so the window stays until close() disposes it.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setUndecorated(false);
        frame.setResizable(false);
        frame.setAlwaysOnTop(false);

        Backdrop backdrop = new Backdrop();
        backdrop.setLayout(new BorderLayout());
        backdrop.setBorder(BorderFactory.createLineBorder(OUTLINE, 1));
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
        JLabel status = label("Sybevex Update Processing", 19, Font.BOLD, TEXT);
        content.add(status);
        content.add(Box.createVerticalStrut(7));
        JLabel versionLabel = label("Downloading Sybevex " + targetVersion, 13, Font.PLAIN, MUTED);
        content.add(versionLabel);
        content.add(Box.createVerticalStrut(24));

        JProgressBar progress = new JProgressBar(0, 100);
        progress.setAlignmentX(Component.CENTER_ALIGNMENT);
        progress.setPreferredSize(new Dimension(544, 13));
        // An unbounded maximum width lets the vertical BoxLayout stretch the bar across the
        // content width while its height stays 13.
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 13));
        progress.setMinimumSize(new Dimension(240, 13));
        progress.setBorder(BorderFactory.createEmptyBorder());
        progress.setBackground(new Color(39, 39, 42));
        progress.setForeground(ACCENT);
        progress.setUI(new RoundedProgressBarUI());
        content.add(progress);
        content.add(Box.createVerticalStrut(12));

        JLabel detail = label("Connecting securely...", 13, Font.PLAIN, MUTED);
        content.add(detail);
        // Glue takes the spare height, pushing the safety line to the bottom.
        content.add(Box.createVerticalGlue());
        JLabel safety = label("The update is verified before installation", 11, Font.PLAIN, TERTIARY);
        content.add(safety);

        backdrop.add(content, BorderLayout.CENTER);
        frame.setContentPane(backdrop);
        // pack() sizes the frame first so setLocationRelativeTo(null) can centre it on screen
        // using that size.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.toFront();
        return new SybevexUpdateWindow(frame, status, detail, progress);
    }

    /**
     * Tries the update logo, then the assets icon, scaled to 104 by 104. If neither resource
     * exists ImageIO.read receives null and throws, and if no reader decodes the image it returns
     * null; both cases fall back to a text glyph.
     */
    private static JLabel logo() {
        JLabel logo = new JLabel();
        logo.setHorizontalAlignment(SwingConstants.CENTER);
        logo.setPreferredSize(new Dimension(104, 104));
        try {
            URL resource = SybevexUpdateWindow.class.getResource("/sybevex-update-logo.png");
            if (resource == null) {
                resource = SybevexUpdateWindow.class.getResource("/assets/sybevex/icon.png");
            }
            BufferedImage image = ImageIO.read(resource);
            if (image != null) {
                Image scaled = image.getScaledInstance(104, 104, Image.SCALE_SMOOTH);
                logo.setIcon(new ImageIcon(scaled));
                return logo;
            }
        } catch (IOException | RuntimeException ignored) {
            // Fall back to the editor accent glyph if resources are unavailable.
        }
        logo.setText("✦");
        logo.setForeground(ACCENT);
        logo.setFont(new Font("SansSerif", Font.BOLD, 72));
        return logo;
    }

    private static JLabel label(String text, int size, int style, Color color) {
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        label.setForeground(color);
        label.setFont(new Font("SansSerif", style, size));
        return label;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal sign whatever the system locale. Examples: 1572864
     * gives "1.5 MiB/s", 2048 gives "2 KiB/s", 512 gives "512 B/s".
     */
    private static String formatRate(double bytesPerSecond) {
        if (bytesPerSecond >= 1024.0 * 1024.0) {
            return String.format(Locale.ROOT, "%.1f MiB/s", bytesPerSecond / (1024.0 * 1024.0));
        }
        if (bytesPerSecond >= 1024.0) {
            return String.format(Locale.ROOT, "%.0f KiB/s", bytesPerSecond / 1024.0);
        }
        return String.format(Locale.ROOT, "%.0f B/s", bytesPerSecond);
    }

    /**
     * Runs the action directly when already on the event dispatch thread, where invokeAndWait
     * would throw. Otherwise it blocks until done; an interrupt restores the thread's flag before
     * failing, and an exception from the action is rethrown with its cause.
     */
    private static void runAndWait(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Sybevex updater UI was interrupted", exception);
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Sybevex updater UI could not start", exception.getCause());
        }
    }

    private static final class Backdrop extends JPanel {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics graphics) {
            // Works on a copy of the graphics so the hint and stroke do not leak into later
            // painting; the copy is disposed in finally.
            Graphics2D rendering = (Graphics2D) graphics.create();
            try {
                rendering.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                rendering.setColor(BACKGROUND);
                rendering.fillRect(0, 0, getWidth(), getHeight());
                rendering.setColor(PANEL);
                // The inner panel is inset 25 pixels on the sides and 22 top and bottom; the
                // outline is one pixel smaller because drawRect covers width plus one pixel.
                rendering.fillRect(25, 22, getWidth() - 50, getHeight() - 44);
                rendering.setColor(OUTLINE);
                rendering.setStroke(new BasicStroke(1f));
                rendering.drawRect(25, 22, getWidth() - 51, getHeight() - 45);
            } finally {
                rendering.dispose();
            }
        }
    }

    private static final class RoundedProgressBarUI extends BasicProgressBarUI {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintDeterminate(Graphics graphics, JComponent component) {
            Graphics2D rendering = (Graphics2D) graphics.create();
            try {
                rendering.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Draws a pill-shaped track whose arc equals the bar height, then a fill of the
                // same shape sized by the completed fraction, e.g. 45 of 100 on a 544-pixel-wide
                // bar fills 245 pixels.
                int width = progressBar.getWidth();
                int height = progressBar.getHeight();
                rendering.setColor(progressBar.getBackground());
                rendering.fillRoundRect(0, 0, width, height, height, height);
                int filled = (int) Math.round(width * progressBar.getPercentComplete());
                // Skips the fill at zero width so no rounded sliver appears.
                if (filled > 0) {
                    rendering.setColor(progressBar.getForeground());
                    rendering.fillRoundRect(0, 0, filled, height, height, height);
                }
            } finally {
                rendering.dispose();
            }
        }
    }
}
