package com.networkbench.agent.impl.background;

import android.content.Context;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.data.NBSAgentNetworkImpl;
import com.networkbench.agent.impl.data.NBSErrorData;
import com.networkbench.agent.impl.data.NBSTransactionData;
import com.networkbench.agent.impl.data.NBSTransportException;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.networkbench.agent.impl.stats.NBSStatsEngine;
import com.networkbench.agent.impl.stats.NBSTicToc;
import com.lorroria.easycontrol.main.util.AndroidUtils;

import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * HarvestHeartBeats take data and makes sure that it gets off the device and
 * into the network cloud for further processing.
 * 
 * A heartbeat schedules uploads (harvests) to the collector. These occur at a
 * given interval (harvestInterval). A thread is started to execute the harvest.
 * This thread runs indefinitely until cancelled.
 */
public class NBSUploadHeartbeat implements Runnable {
	
	private Context context;

	private final NBSAgentNetworkImpl networkInterface;

	/**
	 * Log heartbeat and harvest events with this.
	 */
	private static final NBSAgentLog log = NBSAgentLogManager.getAgentLog();

	private int idleIntervalTimes = 0;

	private int currentTimes = 0;

	/**
	 * Executes all Runnables (post harvest logic) in the heartbeat.
	 */
	private final ScheduledThreadPoolExecutor executor;

	/**
	 * The interval to send transaction and error data off the collectors.
	 * 
	 */
	private long harvestInterval;

	/**
	 * The interval to send data when there is nothing new to send.
	 * 
	 */
	private long harvestIntervalOnIdle;
	
	/**
	 * The time unit for the harvest interval.
	 */
	private TimeUnit harvestIntervalUnit;

	/**
	 * The minimum amount of time since the last heartbeat that we will perform
	 * a harvest.
	 */
	private final long minDeltaTime;

	/**
	 * The time unit for the delta time.
	 */
	private final TimeUnit deltaTimeUnit;

	/**
	 * The timestamp of the last heartbeat.
	 */
	private long lastTime;

	/**
	 * Handle to the scheduled heartbeat.
	 */
	private ScheduledFuture<?> future;

	/**
	 * Sends the final data in the background when stopping.
	 * 
	 */
	private Thread finalThread;

	/**
	 * Used for synchronization on {@code finalThread}.
	 */
	private final Object finalThreadLock = new Object();

	/**
	 * The system nano time when the session initiated.
	 * 
	 */
	private long sessionStartTime;

	/**
	 * {@code true} if the postman service should connect to the collector.
	 * 
	 */
	private boolean needConnect;

	// together with lock, stopCond and harvestCond implement a synchronizing
	// queue for start/stop operations on the postman service:

	/**
	 * {@code true} if the postman service is stopped.
	 * 
	 */
	private boolean stopped = false;

	/**
	 * {@code true} if the postman service has been asked to stop.
	 * 
	 */
	private boolean stopRequested = false;

	/**
	 * {@code true} if the postman service is in the middle of a harvest.
	 * 
	 */
	private boolean harvesting = false;

	/**
	 * Lock used in conjunction with {@link #stopCond} and {@link #harvestCond}.
	 * 
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Condition triggered when stopping the postman service.
	 * 
	 */
	private final Condition stopCond = lock.newCondition();

	/**
	 * Condition triggered when a harvest has finished.
	 * 
	 */
	private final Condition harvestCond = lock.newCondition();

	/**
	 * Incremented each time a harvest completes.
	 * 
	 */
	private long harvestCounter = 0;

	/**
	 * Main constructor for the NBSUploadHeartbeat class.
	 * 
	 * Builds a heartbeat which executes a harvest at a given interval.
	 * 
	 * @param framedHarvestInterval
	 *            the interval between harvests
	 * @param minDeltaTime
	 *            the minimum amount of time between harvests
	 */
	public NBSUploadHeartbeat(Context transContext,NBSAgentNetworkImpl frameNetworkInterface,
			long framedHarvestInterval, long harvestTimeOnIdle,
			TimeUnit framedHarvestIntervalUnit, long minDeltaTime, TimeUnit deltaTimeUnit) {
		context = transContext;
		networkInterface = frameNetworkInterface;
		harvestInterval = framedHarvestInterval;
		harvestIntervalOnIdle = harvestTimeOnIdle;
		// Integer division, so harvestInterval must be non-zero or this throws
		// ArithmeticException. Both values are in harvestIntervalUnit. With interval 60 and idle
		// 300, times is 5 and idleIntervalTimes is 4: four empty heartbeats are skipped and the
		// fifth sends.
		int times = (int) (harvestIntervalOnIdle/harvestInterval);
		// An idle time shorter than the interval gives 0, so every empty heartbeat sends.
		if (times > 0) {
			idleIntervalTimes = times - 1;
		}else {
			idleIntervalTimes = 0;
		}
		harvestIntervalUnit = framedHarvestIntervalUnit;
		this.minDeltaTime = minDeltaTime;
		this.deltaTimeUnit = deltaTimeUnit;

		// Create a thread factory for the scheduled executor.
		ThreadFactory heartbeatTF = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				return new Thread(runnable, "Upload Heartbeat");
			}
		};
		// A single worker thread means scheduled runs of this task never overlap each other.
		executor = new ScheduledThreadPoolExecutor(1, heartbeatTF);
	}

	/**
	 * Sets the harvest interval. This method will cancel the current executor
	 * and schedule a new one at the new interval.
	 * 
	 * @param framedHarvestInterval
	 *            the harvest interval
	 */
	public void setInterval(long framedHarvestInterval, long harvestTimeOnIDle,
			TimeUnit framedHarvestIntervalUnit) {
		log.info("function setInterval, stopRequested:" + stopRequested);

		// Once a stop is requested, interval changes are ignored until start() or afterStop()
		// clears the flag.
		lock.lock();
		try {
			if(stopRequested) 
				return;
		}finally {
			lock.unlock();
		}
		
		synchronized (this) {
			log.info("here");
			// Ignore the event if there is no change.
			if (framedHarvestIntervalUnit.convert(harvestInterval,
					harvestIntervalUnit) == framedHarvestInterval && framedHarvestIntervalUnit.convert(harvestIntervalOnIdle,
							harvestIntervalUnit) == harvestTimeOnIDle) {		
				return;
			}

			// Set the new harvest interval.
			harvestInterval = framedHarvestInterval;
			harvestIntervalOnIdle = harvestTimeOnIDle;
			harvestIntervalUnit = framedHarvestIntervalUnit;
			// A zero framedHarvestInterval throws ArithmeticException here, after the fields above
			// have already been overwritten.
			idleIntervalTimes = Math.max((int) (harvestIntervalOnIdle/harvestInterval) - 1, 0);
			log.info("Setting heartbeat interval to " + harvestInterval
					+ ", harvestIntervalOnIdle:"+harvestIntervalOnIdle+
					framedHarvestIntervalUnit.name().toLowerCase());

			// Cancel the previous executor scheduling and schedule a new one.
			if (future != null) {
				log.debug("Restarting the executor with the new heartbeat interval");
				// cancel(true) may interrupt a run in progress; run() catches the resulting
				// InterruptedIOException.
				future.cancel(true);
				future = executor.scheduleAtFixedRate(this, framedHarvestInterval,
						framedHarvestInterval, harvestIntervalUnit);
			}
		}
	}

	/**
	 * Starts upload heart beat.
	 * 
	 * @see #stop()
	 */
	public void start(boolean connect) {
		synchronized (this) {
			// A no-op while already scheduled; call stop() first to restart with different
			// settings.
			if (future == null) {
				// Add a guard for start/stop ordering. Just in case ...
				lock.lock();
				try {
					stopRequested = false;
					needConnect = connect;
				} finally {
					lock.unlock();
				}

				// Reset so the first harvest's elapsed time is measured from this start.
				lastTime = System.currentTimeMillis();
				sessionStartTime = System.nanoTime();
				// With connect, the first run fires immediately and sends the connect instead of
				// harvesting; otherwise it waits one full interval.
				future = executor.scheduleAtFixedRate(this, connect ? 0
						: harvestInterval, harvestInterval, harvestIntervalUnit);

				log.info(MessageFormat
						.format("Harvest thread started [interval: {0} {1}, minDelta: {2} {3}]",
								harvestInterval,
								harvestIntervalUnit.name().toLowerCase(),
								minDeltaTime, deltaTimeUnit.name().toLowerCase()));
			}
		}
	}

	/**
	 * Stops upload heart beat.
	 * 
	 * @see #start(boolean)
	 */
	public void stop() {
		stop(true);
	}
	
	public void dispose() {
		stop(false);
		executor.shutdown();
	}
	
	/**
	 * Stops upload heart beat.
	 * 
	 * @param doSendData
	 *            {@code true} indicates a final harvest should be done (which
	 *            waits for the current final harvest)
	 * @see #start(boolean)
	 */
	public void stop(boolean doSendData) {
		lock.lock();
		try {
			// Set before taking the monitor so a harvest that reaches its stopRequested check
			// skips sending. Clearing stopped makes waitForStop block until afterStop().
			stopRequested = true;
			stopped = false;
			needConnect = false;
		} finally {
			lock.unlock();
		}

		synchronized (this) {
			// Kill the scheduled execution
			if (future != null) {
				long thisStartTime = sessionStartTime;
				// The captured copy is what the final send uses to compute session length.
				sessionStartTime = 0;
				future.cancel(true);
				future = null;

				log.info("Harvest thread stopped");

				if (!doSendData) {
					afterStop();
				}
				else {
					long thisLastTime = lastTime;
					finalSendData(thisStartTime, thisLastTime);
				}
			} else {
				// Never started, so there is nothing to send; mark stopped at once so waitForStop
				// returns.
				afterStop();
			}
		}
	}
	
	private void finalSendData (final long thisStartTime, final long thisLastTime) {
		// Captured now, so the final elapsed time ends at the stop call rather than when the
		// thread gets to run.
		final long stopTime = System.currentTimeMillis();

		synchronized (finalThreadLock) {
			if (finalThread == null) {
				log.debug("Sending final data in background.");
				finalThread = new Thread() {

					@Override
					public void run() {

						try {
							// Wait for any running harvest to complete.
							lock.lock();
							try {
								while (harvesting) {
									try {
										harvestCond.await();
									} catch (InterruptedException ex) {
										log.error(
														"Interrupted waiting for harvest to finish",
														ex);
										// The finally below still clears finalThread and calls
										// afterStop, so waiters are released.
										return;
									}
								}
							} finally {
								lock.unlock();
							}

							List<NBSTransactionData> list = NBSAgent
									.getAndClearTransactionData();
							List<NBSErrorData> errData = NBSAgent
									.getAndClearErrorData();

							long sessionEndTime = System.nanoTime();
							// Nanoseconds to seconds, e.g. 90,000,000,000 ns gives 90.0.
							double sessionTime = (double) (sessionEndTime - thisStartTime) / 1000000000.0;

							// Without a network the lists drained above are not sent or merged
							// back, and the stats engine is not reset.
							if (AndroidUtils.isNetworkAvailable(context)) {
								networkInterface.sendData(
										(stopTime - thisLastTime) / 1000.0,
										list, errData, sessionTime);
								// reset the statistics engine
								NBSStatsEngine.reset();
							}
						} catch (Exception ex) {
							log.error("Failed to send final post", ex);
						} finally {
							// Cleared before afterStop so a later stop can launch a new final
							// send.
							synchronized (finalThreadLock) {
								finalThread = null;
							}

							log.info("Background thread has completed");
							afterStop();
						}
					}
				};
				finalThread.start();
			} else {
				log
						.debug("Final session data thread already running: will not fire again.");
				// drop the data collected in the meantime
				NBSAgent.getAndClearTransactionData();
				NBSAgent.getAndClearErrorData();
			}
		}
	}
	
	private void afterStop() {
		lock.lock();
		try {
			if (stopRequested) {
				stopRequested = false;
			}
			// stopped stays true until the next stop(); start() does not reset it.
			stopped = true;
			stopCond.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Waits for the postman service to reach the stopped state. If the final
	 * harvest is still underway, this method will also wait for that to
	 * complete.
	 * 
	 * @param time
	 *            the maximum amount of time to wait
	 * @param unit
	 *            the time unit criterion
	 * @throws InterruptedException
	 *             if the theThread was interrupted
	 * @return {@code true} if stopped, {@code false} otherwise
	 */
	public boolean waitForStop(long time, TimeUnit unit)
			throws InterruptedException {
		lock.lock();
		try {
			for (;;) {

				// Stopped is set once the final harvest, if any, has finished.

				if (stopped) {
					return true;
				}

				// Each wakeup waits the full time again, so the total wait can exceed time.
				if (!stopCond.await(time, unit)) {
					return false;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Waits until the next harvest completes.
	 * 
	 * @param time
	 *            the maximum amount of time to wait
	 * @param unit
	 *            the time unit criterion
	 * @return {@code true} if the next harvest has completed, {@code false}
	 *         otherwise
	 */
	public boolean waitForHarvest(long time, TimeUnit unit)
			throws InterruptedException {
		lock.lock();
		try {
			// An absolute deadline keeps wakeups from extending the total wait. The counter
			// snapshot means only a harvest finishing after this call counts, including ones that
			// returned early.
			Date deadline = new Date(System.currentTimeMillis()
					+ TimeUnit.MILLISECONDS.convert(time, unit));
			long counter = harvestCounter;

			for (;;) {
				if (harvestCounter != counter) {
					return true;
				}

				if (!harvestCond.awaitUntil(deadline)) {
					return false;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Main method for postman service. This gets run by the heartbeat's
	 * executor.
	 */
	@Override
	public void run() {
		try {
			// Get the current time.
			long thisTime = System.currentTimeMillis();
	
			// Check this inside a lock.
			boolean connect;
			lock.lock();
			try {
				// Consumed under the lock so the connect is sent once. It is cleared before
				// sending, so a failed connect is not repeated.
				connect = needConnect;
				if (connect) {
					needConnect = false;
				}
			} finally {
				lock.unlock();
			}
	
			if (connect) {
				log.info("Connecting!");
				try {
					networkInterface.sendConnect();
				} catch (InterruptedIOException e) {
					log.error("Harvested interrupted during I/O operation: " + e.getMessage(), e);
				}
			} else {
				log.info("Heartbeat [" + (thisTime - lastTime) + "ms elapsed]");
	
				// Post the collected data to the network.
				try {
					harvest(thisTime - lastTime);
				} catch (InterruptedIOException e) {
					log.error("Harvester interrupted during an I/O operation: " + e.getMessage(), e);
				}
			}
	
			synchronized (this) {
				// Set the last time to the time we started processing this task.
				lastTime = thisTime;
			}
		} catch (Exception e) {
		    // Catching everything keeps the fixed-rate schedule alive; an exception escaping run()
		    // would suppress all later executions.
		    log.error(e.toString());	    
		}

	}
	

	/**
	 * Posts all collected data, if any, to the collector. This method is
	 * called by the internal executor at the interval specified at
	 * initialization.
	 */
	private void harvest(long millisSinceLastTime)
			throws InterruptedIOException {

		// Make sure only one thread is doing a harvest at a time. If someone
		// else
		// is doing a harvest, just skip this one.

		lock.lock();
		try {
			// Returns before the try below, so harvestCounter is not incremented and no waiter is
			// signalled for this run.
			if (harvesting) {
				log.verbose("A harvest is already in progress. Come back later.");
				return;
			} else {
				harvesting = true;
			}
		} finally {
			lock.unlock();
		}
		
		try {
			// For example, minDeltaTime 5 with SECONDS gives 5000 ms, so runs closer than 5000 ms
			// apart are skipped.
			if (millisSinceLastTime < TimeUnit.MILLISECONDS.convert(
					minDeltaTime, deltaTimeUnit)) {
				log.verbose("Skipping harvest heartbeat - too soon");
				return;
			}
			log.info("start harvest");
			// if finalThread is not null then the previous heartbeat is still
			// shutting down.
			// Don't run a heartbeat right now otherwise we could have a race
			// condition.
			synchronized (finalThreadLock) {
				// Nothing has been drained yet, so the collected data stays for the final send.
				if (finalThread != null) {
					log.warning("Previous heartbeat is still shutting down -- skipping harvest ...");
					return;
				}
			}
	
			// Get any work that was done.
			List<NBSTransactionData> transactionData = NBSAgent
					.getAndClearTransactionData();
			List<NBSErrorData> errors = NBSAgent.getAndClearErrorData();
			int transactionCount = transactionData.size();
			int errorDataCount = errors.size();	
			log.info("transaction data size:" + (transactionCount+errorDataCount));
			// With nothing to post, only send once every idleIntervalTimes heartbeats.
			if ((transactionCount + errorDataCount) == 0) {
				log.info("idleIntervalTimes:"+idleIntervalTimes);
				log.info("currentTimes:"+currentTimes);
				if (currentTimes < idleIntervalTimes) {
					currentTimes++;
					return;
				} else {
					currentTimes = 0;
				}
			} else {
				// Any data resets the idle count, so the skip sequence restarts from zero after
				// the next empty heartbeat.
				currentTimes = 0;
			}
	
			NBSTicToc timer = new NBSTicToc();
	
			try {
				if (AndroidUtils.isNetworkAvailable(context)) {
	
					// If a stop was requested, don't run the harvest.
	
					lock.lock();
					try {
	
						if (stopRequested) {
							log.warning("Stop requested after the harvest started -- skipping harvest ...");
							// Returning here leaves the lists drained above unsent and not merged
							// back.
							return;
						}
	
					} finally {
						lock.unlock();
					}
	
					timer.tic();
					log.info("harvest tic");
					log.info("send data to server");
					// Send all current collections on their way to being posted
					// to
					// the server.
					networkInterface.sendData(millisSinceLastTime / 1000.0,
							transactionData, errors);
					log.info("sendData success");
					// record how long the harvest took
					NBSStatsEngine
							.get()
							.recordTimeMs(
									"Supportability/MobileAgent/Collector/Harvest", timer.toc());
	
				} else {
					log.debug("network is not avaailable");
					// Put the data back so the next heartbeat can try again.
					NBSAgent.mergeTransactionData(transactionData);
					NBSAgent.mergeErrorData(errors);
				}
			} catch (NBSTransportException e) {
				log.error("Failed to send transaction data", e);
				// Only NBSTransportException triggers a merge back; other exceptions propagate and
				// the drained lists are lost.
				NBSAgent.mergeTransactionData(transactionData);
				NBSAgent.mergeErrorData(errors);
			}
		} finally {
			lock.lock();
			try {
				// Done in finally so waitForHarvest and the final send thread wake even after an
				// early return or an exception.
				harvestCounter++;
				harvesting = false;
				harvestCond.signalAll();
			} finally {
				lock.unlock();
			}
		}
	}
}
