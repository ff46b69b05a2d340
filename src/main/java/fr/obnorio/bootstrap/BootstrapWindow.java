/*
 * Builds a borderless splash frame with a logo, a status line and a thin progress bar, stacked
 * vertically. Background threads drive it through setStatus, which queues every change onto the
 * event thread.
 */
package fr.obnorio.bootstrap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class BootstrapWindow extends JFrame {

    private final JProgressBar progressBar;
    private final JLabel statusLabel;

    public BootstrapWindow() {
        setTitle("Obnorio Launcher");
        setSize(420, 280);
        setLocationRelativeTo(null);
        // The window is undecorated, so it has no title-bar close button. If a close request does
        // arrive, it ends the whole program.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setUndecorated(true); // Pas de barre de titre
        setResizable(false);

        try {
            // getResource returns null for a missing image, and the resulting exception is
            // swallowed, so the frame keeps its default icon.
            setIconImage(new ImageIcon(getClass().getResource("/icons_obnorio.png")).getImage());
        } catch (Exception ignored) {}

        // === PANEL PRINCIPAL ===
        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBackground(new Color(0x1a1a1f));
        root.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));

        // === LOGO ===
        JLabel logoLabel = new JLabel();
        logoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        try {
            ImageIcon rawIcon = new ImageIcon(getClass().getResource("/logo_obnorio.png"));
            // The logo is forced to 140×140 whatever its original proportions.
            Image scaled = rawIcon.getImage().getScaledInstance(140, 140, Image.SCALE_SMOOTH);
            logoLabel.setIcon(new ImageIcon(scaled));
        } catch (Exception ignored) {
            // If the logo image cannot be loaded, a bold text label takes its place.
            logoLabel.setText("OBNORIO");
            logoLabel.setForeground(Color.WHITE);
            logoLabel.setFont(new Font("Segoe UI", Font.BOLD, 28));
        }

        // === TEXTE STATUT ===
        statusLabel = new JLabel("Préparation...");
        statusLabel.setForeground(new Color(0xd0d0da));
        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // === BARRE DE PROGRESSION ===
        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(false);
        progressBar.setForeground(new Color(0x8a2be2));
        progressBar.setBackground(new Color(0x2a2a33));
        // BoxLayout stretches components up to their maximum size, so this caps the bar at 360 px
        // wide and 8 px tall.
        progressBar.setMaximumSize(new Dimension(360, 8));
        progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);

        // === ASSEMBLAGE ===
        root.add(logoLabel);
        root.add(Box.createVerticalStrut(24));
        root.add(statusLabel);
        root.add(Box.createVerticalStrut(12));
        root.add(progressBar);

        setContentPane(root);
    }

    /**
     * Can be called from any thread; updates run on the event thread in call order. The ratio is
     * scaled to the 0–100 bar, so 0.275 gives 27.5, rounded to 28, and the bar's default model
     * clamps values outside that range.
     */
    public void setStatus(String message, double progressRatio) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(message);
            progressBar.setValue((int) Math.round(progressRatio * 100));
        });
    }
}
