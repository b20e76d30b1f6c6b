/*
 * Runs the game loop on its own thread, which the constructor starts. Each cycle repaints the
 * canvas, advances the frame and tick counters, repeats the held key's action, then sleeps so a
 * cycle lasts about period milliseconds. When timed, it also counts down the time set by setTime,
 * taking one unit off minutes and secondsLeft per second of elapsed cycles. Clearing running ends
 * the loop, and while paused is set the loop spins on yield.
 */
package brirolio;

public class GameClock extends Thread {

	public static int sleep = 40;

	private GameCanvas gameCanvas;
	public boolean running;
	public boolean paused;
	public boolean diagonalHeld;

	public int sleepTime;
	public int period;
	public boolean timed;
	public int minutes = 0;
	public int seconds = 0;
	public int hours = 0;

	public static int secondsLeft = 0;
	public static long frameCounter = 0;

	public long acum = 0;
	public long startTime = 0;
	public long endTime = 0;

	public static int heldKey = 0;

	public boolean menuPending = false;
	public boolean gamePending = false;

	/**
	 * Cycles counted in the current second and in the last completed second; the check in run
	 * expects about 25.
	 */
	public static int currentTick = 25;
	public static int tickCount = 25;

	public GameClock(GameCanvas gameCanvas, int periodDurationMS)
	{
		super();
		this.gameCanvas = gameCanvas;
		this.period= periodDurationMS;
		this.sleepTime = 0;

		this.timed=true;
		this.running=true;
		this.paused=false;

		currentTick = 0;
		tickCount = 0;
		secondsLeft = 0;
		frameCounter = 0;

		start();
	}

	public void setTime(int h, int m)
	{
		currentTick = 0;
		tickCount = 0;
		acum  = 0;
		minutes = m;
		hours = h;
		// secondsLeft counts h*60 + m units, so setTime(1, 30) gives 90.
		secondsLeft = (h*60) + m;
		seconds = secondsLeft;
		startTime = System.currentTimeMillis();
		endTime = System.currentTimeMillis();
	}

	//-----------------------------------------------------------


	public void run()
	{
		while( running )
		{
			while(paused)
			{
				Thread.yield();
			}
			gameCanvas.repaint();

			//Updating game stats
			if (frameCounter < Long.MAX_VALUE-1) {
				frameCounter++;
			} else {
				//This should never be reached on the actual device...
				frameCounter=0;
			}
			currentTick++;

			if (heldKey != 0)
				gameCanvas.actOnHeldKey(heldKey);

			//Handling the frame delay
			startTime = startTime-System.currentTimeMillis(); //(-) en lapso de tiempo entre ciclos
			endTime=endTime-System.currentTimeMillis(); //(-) sobreespera durante este ciclo

			if (timed) {
				// After about 1000 ms of cycles, acum goes negative and one unit is counted; when
				// minutes wraps below zero, an hour is taken.
				acum += startTime;
				if ( acum < 0 ) {
					acum = 1000;
					minutes--;
					secondsLeft--;
					tickCount = currentTick;
					// If the last second ran more than one cycle away from 25, sleep is reset to
					// 40.
					if (Math.abs(currentTick-25)>1)
						sleep = 40;

					currentTick = 0;

					if ( minutes < 0 )
					{
						minutes+= 60;
						hours--;
					}
				}
				if ((minutes < 1) && (hours < 1)) {
				}
			}

			// Sleeps for the rest of the period: period 40 with 15 ms of work sleeps 25. Work
			// longer than the period still sleeps 1 ms, and the sleep never exceeds the period.
			sleepTime=(int)(period+endTime);

			if ( sleepTime < 0 )
				sleepTime= 1;
			else if( sleepTime > period )
				sleepTime= period;

			startTime=System.currentTimeMillis();

			try
			{
				sleep( sleepTime );
			} catch( InterruptedException _e ) {}

			endTime=System.currentTimeMillis();
		}
	}
}
