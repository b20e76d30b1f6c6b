/*
 * Full-screen canvas shown during loading. Each paint draws a bar filled in fifths according to
 * midlet.stage, then hands control to midlet.nextStep, so drawing and loading take turns.
 */
package brirolio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Pantalla de carga que se muestra mientras se cargan los assets
public class LoadingScreen extends Canvas {

    private PMIDlet midlet;

    public LoadingScreen(PMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        System.out.println("preview instanciado");
    }

    // Dibuja la interfaz de carga con una barra que avanza segun el progreso
    protected final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        // barX is 20 and barWidth is 200, so each stage fills 40 px, and stage 5 fills the whole
        // frame.
        int barX = 240 / 12;
        int barY = 320 >> 1;
        int barHeight = 7;
        int barWidth = 240 - (barX << 1);
        int barUnit = barWidth / 5;

        g.setColor(0xAAAAAA);
        g.fillRect(barX, barY, barUnit * midlet.stage, barHeight);

        g.setColor(0xFFFFFF);
        g.drawRect(barX, barY, barWidth, barHeight);
        g.drawString("STAR BUGS", 240 >> 1, 320 >> 2,
                Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xCCCCCC);
        g.drawString("LOADING...", 240 >> 1, 240,
                Graphics.TOP | Graphics.HCENTER);

        // Blacks out the area below y 320 under its own clip, then leaves the clip set to the top
        // 50-pixel strip.
        g.setClip(0, 320, 240, 320);
        g.setColor(0);
        g.fillRect(0, 320, 240, 320);
        g.setClip(0, 0, 240, 50);

        // Called last, after the bar for the current stage has been drawn.
        midlet.nextStep();
    }
}
