/*
 * Shows one crash report in a Swing frame and uploads it on a background thread. The constructor
 * builds the whole panel up front: the heading, a status line, a toggleable details view and, for
 * manual reports only, a don't-ask checkbox with No and Yes buttons. open decides whether to show
 * a frame and whether to start sending at once. send saves a pending copy, uploads it, and posts
 * the outcome back to the Swing thread, where retry and Close buttons replace the earlier actions.
 * The reporter creates these windows through invokeLater, and every UI change from the upload
 * thread is posted back the same way.
 */
package dev.sybevex.editor.fabric;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public final class SybevexCrashWindow {
    private static final Color BACKGROUND = new Color(20, 21, 25);
    private static final Color FOREGROUND = new Color(243, 243, 247);
    private final SybevexCrashReport report;
    private final Path directory;
    private final String origin;
    private final String token;
    private final JPanel panel = new JPanel(new BorderLayout(0, 24));
    private final JTextArea status = new JTextArea();

    /**
     * Scroll content that follows the viewport's width, so lines wrap to the visible width, but
     * keeps its own height, so a tall page scrolls vertically.
     */
    private static final class Content extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;

        private Content() { super(); setLayout(new BoxLayout(this, BoxLayout.Y_AXIS)); setBackground(BACKGROUND); }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 18; }
        /**
         * A page step is one view height minus one 18 px line, e.g. 300 px visible gives 282; the
         * floor of 18 keeps tiny views moving.
         */
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) { return Math.max(18, visible.height - 18); }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    private final Content content = new Content();
    private final JScrollPane page = new JScrollPane(content);
    private final JButton details = button("View report");
    private final JScrollPane reportBox;
    private final JCheckBox never = new JCheckBox("Don't ask again for this profile");
    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
    /**
     * Set while an upload runs, so a second one can't start; it is cleared on the Swing thread
     * once the result is shown.
     */
    private final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Stays null when open returns early or runs headless, which close checks for.
     */
    private JFrame frame;

    public SybevexCrashWindow(SybevexCrashReport report, Path directory, String origin, String token) {
        this.report = report; this.directory = directory; this.origin = origin; this.token = token;
        panel.setBackground(BACKGROUND);
        panel.setBorder(BorderFactory.createEmptyBorder(28, 30, 26, 30));
        panel.setPreferredSize(new Dimension(620, 370));

        JPanel copy = new JPanel();
        copy.setOpaque(false); copy.setLayout(new BoxLayout(copy, BoxLayout.Y_AXIS));
        JLabel brand = label("SYBEVEX", 15, Font.BOLD); brand.setForeground(new Color(255, 99, 123));
        copy.add(brand); copy.add(Box.createVerticalStrut(24));
        copy.add(label("It seems like Sybevex crashed!", 25, Font.BOLD));
        copy.add(Box.createVerticalStrut(14));
        // Automatic reports start in the sending state because open begins the upload straight
        // away.
        status.setText(report.automatic() ? "Sending over report to the Sybevex Team" : "Send over crash report to Sybevex Team?");
        // A fixed 44 px height means status messages of different lengths don't resize the layout.
        status.setFont(new Font("SansSerif", Font.PLAIN, 16)); status.setForeground(FOREGROUND); status.setBackground(BACKGROUND); status.setEditable(false); status.setLineWrap(true); status.setWrapStyleWord(true); status.setPreferredSize(new Dimension(520, 44)); status.setMinimumSize(new Dimension(0, 44)); status.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44)); copy.add(status);
        copy.add(Box.createVerticalStrut(12));
        copy.add(label("Stack traces and mod versions. No chat, tokens or local paths.", 12, Font.PLAIN));
        details.addActionListener(event -> showDetails());
        details.setPreferredSize(new Dimension(118, 36)); details.setMinimumSize(details.getPreferredSize()); details.setMaximumSize(details.getPreferredSize());
        copy.add(Box.createVerticalStrut(14)); copy.add(details);
        // BoxLayout lines children up by alignmentX, so every child is set to left to keep them on
        // one edge.
        for (var child : copy.getComponents()) if (child instanceof JComponent component) component.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        copy.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Capping the maximum height at the preferred height stops BoxLayout from stretching the
        // heading block when the page grows.
        copy.setMaximumSize(new Dimension(Integer.MAX_VALUE, copy.getPreferredSize().height));
        copy.setMinimumSize(new Dimension(0, copy.getPreferredSize().height));
        content.add(copy);

        JTextArea text = new JTextArea(report.details());
        text.setEditable(false); text.setCaretPosition(0); text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12)); text.setBackground(BACKGROUND); text.setForeground(FOREGROUND);
        text.setMargin(new Insets(10, 10, 10, 10));
        reportBox = new JScrollPane(text);
        reportBox.setName("crash-report-box");
        reportBox.setBackground(BACKGROUND); reportBox.getViewport().setBackground(BACKGROUND);
        reportBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(18, 0, 0, 0), BorderFactory.createLineBorder(new Color(63, 66, 77))));
        reportBox.setPreferredSize(new Dimension(520, 238));
        reportBox.setMinimumSize(new Dimension(0, 238));
        reportBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 238));
        // Hidden until View report is pressed; its fixed 238 px height makes the outer page scroll
        // instead of squashing the heading.
        reportBox.setAlignmentX(JComponent.LEFT_ALIGNMENT); reportBox.setVisible(false);
        content.add(reportBox);
        page.setName("crash-page-scroll");
        // The horizontal bar is off because Content already tracks the viewport width.
        page.setBorder(BorderFactory.createEmptyBorder()); page.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        page.getViewport().setBackground(BACKGROUND); page.getVerticalScrollBar().setUnitIncrement(18);
        panel.add(page, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout()); footer.setOpaque(false);
        actions.setOpaque(false); never.setOpaque(false); never.setForeground(FOREGROUND); never.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // Automatic reports get no choice: no checkbox and no Yes or No buttons, and open starts
        // sending immediately.
        if (!report.automatic()) {
            footer.add(never, BorderLayout.WEST);
            JButton no = button("No"), yes = button("Yes");
            // Both buttons call remember first, so the checkbox is saved whichever one is pressed.
            no.addActionListener(event -> { remember(); close(); });
            yes.setBackground(new Color(240, 77, 109));
            // Yes always uploads with manual consent, whatever the report's flag.
            yes.addActionListener(event -> { remember(); send(report.consent(false)); });
            actions.add(no); actions.add(yes);
        }
        footer.add(actions, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);
    }

    public JPanel panel() { return panel; }
    /**
     * A marker file named dont-ask in the report directory turns off the prompt for new manual
     * reports; only its existence matters, not its content.
     */
    public static boolean suppressed(Path directory) { return Files.isRegularFile(directory.resolve("dont-ask")); }
    public static void suppress(Path directory) throws IOException { Files.createDirectories(directory); Files.writeString(directory.resolve("dont-ask"), "1"); }
    public void open() { open(false); }
    /**
     * Resumed reports were approved before, so they skip the suppression check and upload as soon
     * as they are shown.
     */
    public void resume() { open(true); }

    private void open(boolean approved) {
        // A suppressed manual report is dropped with no window and no upload.
        if (!approved && !report.automatic() && suppressed(directory)) return;
        if (GraphicsEnvironment.isHeadless()) {
            // Without a display, only already approved or automatic reports are sent.
            if (approved || report.automatic()) send(report);
            return;
        }
        frame = new JFrame("Sybevex — Crash report");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Closing with the window button still records the checkbox, just as No does.
        frame.addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent event) { remember(); } });
        // The minimum size is set to the packed size, so the fixed-height layout can't be
        // squeezed.
        frame.setContentPane(panel); frame.pack(); frame.setMinimumSize(frame.getSize()); frame.setLocationRelativeTo(null);
        // The icon is optional; a missing resource or a read error leaves the default icon.
        try { var icon = SybevexCrashWindow.class.getResource("/sybevex-crash-logo.png"); if (icon != null) frame.setIconImage(ImageIO.read(icon)); } catch (Exception ignored) {}
        frame.setVisible(true);
        if (approved || report.automatic()) send(report);
    }

    /**
     * A failed write is shown in the status line instead of stopping the close or send that
     * follows.
     */
    private void remember() { if (never.isSelected()) try { suppress(directory); } catch (IOException failure) { status.setText("Could not save that preference."); } }

    private void send(SybevexCrashReport approved) {
        // compareAndSet lets only one upload run at a time; a click during sending does nothing.
        if (!sending.compareAndSet(false, true)) return;
        // The old buttons are removed and the checkbox is frozen before the upload; new buttons
        // are added when the result arrives.
        actions.removeAll(); never.setEnabled(false); status.setText("Sending over report to the Sybevex Team"); panel.revalidate(); panel.repaint();
        Thread.ofPlatform().name("sybevex-crash-upload").start(() -> {
            String result; boolean delivered = false;
            // The pending name depends only on the id, so a retry overwrites the same file.
            Path pending = directory.resolve("pending-" + approved.id() + ".report");
            try {
                approved.save(pending); // Keep a local copy until the upload succeeds.
                int code = approved.send(origin, token);
                // 202 means delivered. A 403 on an automatic report also deletes the local copy;
                // the Send report retry then goes out as manual through consent(false). 429 and
                // other codes keep the file for a later resume.
                if (code == 202) { Files.deleteIfExists(pending); delivered = true; result = "Report sent. Thank you for helping improve Sybevex."; }
                else if (code == 403 && approved.automatic()) { Files.deleteIfExists(pending); result = "Automatic sending is unavailable. You can send this report manually."; }
                else if (code == 429) result = "Too many reports from this network. Please try again later.";
                else result = "Could not send. Your report is saved; you can try again here.";
            } catch (Exception failure) { result = "Could not send. Use Send report to try again."; }
            // Copied into effectively final locals so the Swing callback can capture them.
            String message = result; boolean retry = !delivered;
            SwingUtilities.invokeLater(() -> {
                sending.set(false); status.setText(message);
                // Any result other than 202 offers Send report, which retries with manual consent;
                // Close is always added.
                if (retry) { JButton send = button("Send report"); send.setBackground(new Color(240, 77, 109)); send.addActionListener(event -> send(approved.consent(false))); actions.add(send); }
                JButton done = button("Close"); done.addActionListener(event -> close()); actions.add(done);
                panel.revalidate(); panel.repaint();
            });
        });
    }

    private void showDetails() {
        // Toggles the report view; when it is hidden, the page scrolls back to the top so the
        // heading is in view again.
        boolean visible = !reportBox.isVisible();
        reportBox.setVisible(visible);
        details.setText(visible ? "Hide report" : "View report");
        content.revalidate(); content.repaint();
        if (!visible) page.getVerticalScrollBar().setValue(0);
    }

    /**
     * Does nothing when no frame was created, as in the headless path.
     */
    private void close() { if (frame != null) frame.dispose(); }
    private static JLabel label(String text, int size, int style) { JLabel label = new JLabel(text); label.setForeground(FOREGROUND); label.setFont(new Font("SansSerif", style, size)); return label; }
    /**
     * Flat styling from an empty border and no focus ring; Yes and Send report replace the
     * background afterwards.
     */
    private static JButton button(String text) { JButton button = new JButton(text); button.setBackground(new Color(49, 51, 59)); button.setForeground(FOREGROUND); button.setFocusPainted(false); button.setBorder(BorderFactory.createEmptyBorder(9, 16, 9, 16)); return button; }
}
