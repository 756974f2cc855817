/*
 * Runs timed layout tasks on one shared background thread. A task either moves a widget toward a
 * target in fixed steps, calls its onAttached() every period, or enqueues a server command every
 * period. Tasks sit in a static Vector. add() appends a task and starts the worker if none runs.
 * Each tick, run() collects the due tasks under the list lock, steps them after releasing it and
 * drops the finished ones. The worker ends itself when the list is empty; stop() clears the list
 * and reset() nulls the static state. find() and remove() look tasks up by name.
 */
package com.lorvomex.client.layout;

import com.lorvomex.client.Controller;

import java.util.Vector;

public class LayoutTask implements Runnable
{
	/*
	 * move - step element towards target position
	 * redraw - notify element periodically
	 * command - enqueue command periodically
	 */

	private final byte modeMove = 0;
	private final byte modeRedraw = 1;
	private final byte modeCommand = 2;
	private byte mode = modeMove;
	
	private Widget element;
	private int targetX, targetY, stepX, stepY;
	/**
	 * Sign of the movement still to do on each axis; it is 0 once that axis has reached its
	 * target.
	 */
	byte dirX = 0, dirY = 0;
	/**
	 * Minimum number of milliseconds between two steps of this task.
	 */
	public long period;
	public long lastRun;
	/**
	 * Set when the task has finished or failed; the worker removes it on its next pass.
	 */
	public boolean done;
	
	private static long tickMillis = 10;
	/**
	 * True while no worker thread runs, so start() knows it must create one.
	 */
	private static boolean stopped = true;
	private static Thread thread;

	private static Vector tasks = new Vector();
	/**
	 * The single Runnable that worker threads run; its monitor also serves for the timed wait
	 * between ticks.
	 */
	private static LayoutTask instance = new LayoutTask();
	
	public String name;
	private String command = null;

	private LayoutTask()
	{
	}
	
	public LayoutTask(Widget widget, int xTo, int yTo, long intervalMillis, int xSpeed, int ySpeed)
	{
		period = intervalMillis;
		name = widget.getName();
		
		mode = modeMove;
		element = widget;
		targetX = xTo;
		targetY = yTo;
		stepX = xSpeed;
		stepY = ySpeed;
		
		// Directions come from the position at construction time. A widget at x 0 with xTo 25 and
		// xSpeed 10 moves right.
		if (element.x < xTo)
			dirX = 1;
		
		else if (element.x > xTo)
			dirX = -1;
			
		else
			dirX = 0;
			
		if (element.y < yTo)
			dirY = 1;
		
		else if (element.y > yTo)
			dirY = -1;
			
		else
			dirY = 0;
	}
	
	public LayoutTask(Widget widget, long intervalMillis)
	{
		period = intervalMillis;
		name = widget.getName();
		
		element = widget;
		mode = modeRedraw;
	}
	
	public LayoutTask(String commandName, long intervalMillis, String serverCommand)
	{
		period = intervalMillis;
		name = commandName;
		command = serverCommand;
		
		mode = modeCommand;
	}
	
	private void step()
	{
		switch(mode)
		{
		case modeMove:
			
			if (element == null)
				{
					done = true;
					break;
				}
			
			if (dirX > 0)
			{
				element.x += stepX;
				
				// Overshoot is clamped. From x 20 a step of 10 gives 30, which is set back to 25,
				// and the x axis stops.
				if (element.x > targetX)
				{
					element.x = targetX;
					dirX = 0;
				}
			}
			
			else if (dirX < 0)
			{
				element.x -= stepX;
				
				if (element.x < targetX)
				{
					element.x = targetX;
					dirX = 0;
				}
			}
			
			if (dirY > 0)
			{
				element.y += stepY;
				
				if (element.y > targetY)
				{
					element.y = targetY;
					dirY = 0;
				}
			}
			
			else if (dirY < 0)
			{
				element.y -= stepY;
				
				if (element.y < targetY)
				{
					element.y = targetY;
					dirY = 0;
				}
			}
			
			// The move ends only when both axes have stopped. A repaint is requested after every
			// step, the last one included.
			if (dirX == 0 && dirY == 0)
				done = true;
				
			Controller.getInstance().addRepaintFlags(10);
			break;
			
		case modeRedraw:
			
			if (element != null)
				element.onAttached();
			
			break;
				
			
			case modeCommand:
				
				// A command task repeats every period until it is removed or the worker stops.
				if (command != null)
					Controller.getInstance().enqueueCommands(command);
					
				else
					done = true;
					
				break;
		}
	}
	
	public static void start()
	{
		// A running worker is reused; otherwise a fresh thread is started on the shared instance.
		if (!stopped)
			return;
		
		if (instance == null)
			instance = new LayoutTask();
		
		thread = new Thread(instance);
		stopped = false;
		thread.start();
	}
	
	public static void remove(String name)
	{
		if (name == null)
			return;
		
		if (tasks == null)
			return;
		
		synchronized (tasks)
		{		
			int size = tasks.size();
			
			for (int i = 0; i < tasks.size(); ++i)
			{
				LayoutTask task = (LayoutTask)tasks.elementAt(i);
				
				if (task == null)
					continue;
				
				String taskName = task.name;
				
				if (taskName == null)
					continue;
				
				if (taskName.equals(name))
				{
					// Only the first task with that name is removed.
					tasks.removeElementAt(i);
					return;
				}
			}
			
			name = null;
		}
	}
	
	public static LayoutTask find(String name)
	{
		if (name == null)
			return null;
		
		if (tasks == null)
			return null;
		
		LayoutTask task;
		String taskName;
		synchronized (tasks)
		{
			int size = tasks.size();
			
			for (int i = 0; i < size; ++i)
			{
				task = (LayoutTask)tasks.elementAt(i);
				taskName = task.name;
				
				if (taskName != null && taskName.equals(name))
					return task;
			}
		}
		
		name = null;
		task = null;
		
		return null;
	}
	
	public static void add(LayoutTask task)
	{
		if (task == null)
			return;
		
		if (tasks == null)
			tasks = new Vector();
		
		// Appending also starts the worker if none is running, so add() alone is enough to
		// schedule work.
		tasks.addElement(task);
	
		start();
	}
	
	public static void stop()
	{
		// The worker sees stopped at its next loop test, or finds the null list left by reset().
		stopped = true;
		
		if (tasks != null)
			tasks.removeAllElements();
			
		reset();
	}

	public void run()
	{
		Vector due = new Vector();
		
		while (!stopped)
		{
			long currentTime = System.currentTimeMillis();
			long sleepTime;
			int size;
			
			due.removeAllElements();
			
			// stop() may have cleared the list since the loop test; the worker then ends here.
			Vector list = tasks;
			
			if (list == null)
				break;
			
			synchronized (list)
			{
				if (tasks != null)
				{
					// An empty list ends the worker and marks it stopped, so a later add() starts
					// a new one.
					if (tasks.isEmpty())
					{
						stopped = true;
						break;
					}
					
					LayoutTask task;
					size = tasks.size();
					
					for (int i = 0; i < size; ++i)
					{
						task = (LayoutTask)tasks.elementAt(i);
						Thread.yield();
						
						if (task.done)
						{
							// i is stepped back so that the task which moved into this slot is
							// checked too.
							tasks.removeElementAt(i--);
							size = tasks.size();
							continue;
						}

						// A task is due once its period has passed since its last step. With
						// period 100 and lastRun 1000 it is due from 1100. A new task has lastRun
						// 0, so it steps on the first tick.
						if (currentTime - task.lastRun >= task.period)
							due.addElement(task);
					}
				}
			}
			
			// The due tasks step after the list is released: a step may wait for the canvas lock,
			// whose holder may be adding or removing a task.
			for (int i = 0; i < due.size(); ++i)
			{
				LayoutTask task = (LayoutTask)due.elementAt(i);
				
				try
				{
					task.step();
					// lastRun is only updated after a step succeeds. A step that throws is
					// marked done, and the next tick drops it.
					task.lastRun = currentTime;
				}
				
				catch (Exception e)
				{
					task.done = true;
				}
			}

			currentTime = System.currentTimeMillis() - currentTime;
			
			// The wait fills the rest of the tick and is at least 1 ms. For example, 3 ms of work
			// with tickMillis 10 gives a 7 ms wait.
			if (currentTime >= tickMillis)
				sleepTime = 1;
				
			else
				sleepTime = tickMillis - currentTime;
				
			synchronized(this)
			{
				try
				{
					this.wait(sleepTime);
				}
				
				catch (InterruptedException e)
				{
				}
			}
		}
		
		// The static state stays: an add() may already have started the next worker on it.
	}
	
	public static void reset()
	{
		// Once these are null, the next add() makes a new list and start() builds a new instance
		// and thread.
		tasks = null;
		instance = null;
		thread = null;
	}
}
