/*
 * Holds one shared task queue and one result queue for locating the serial port of a device by its
 * serial number. findPort and checkPort each take a static lock, queue a task, start a finder
 * thread, and poll until that thread dies. They then take the next result, if any. The thread
 * removes the task and adds a result only when a port matches, so a missing result means "not
 * found".
 */
package org.quaterix.config.portFinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quaterix.config.ProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortFinderModel {
	public static final Logger LOG = LoggerFactory.getLogger(PortFinderModel.class);

	private PortFinderModel() {
	}

	/**
	 * Eagerly created singleton. Every caller and finder thread shares these two queues through
	 * getInstance().
	 */
	private static final PortFinderModel INSTANCE = new PortFinderModel();
	private BlockingQueue<PortData> portFindTask = new LinkedBlockingQueue<>();
	private BlockingQueue<PortResult> portFindResult = new LinkedBlockingQueue<>();
	
	/**
	 * A static lock shared by findPort and checkPort allows only one probe at a time across all
	 * callers.
	 */
	private static Lock lock = new ReentrantLock();

	/**
	 * Used only as a log prefix. It is overwritten by each findPort or checkPort call while the
	 * lock is held.
	 */
	private String instanceId = "0";

	public static PortFinderModel getInstance() {
		return INSTANCE;
	}

	/**
	 * Task's part
	 */
	public boolean addTask(PortData portData) {
		LOG.debug(instanceId + " PortFinderModel addTask for {} size {}", portData.getSerialNumber(),
				portFindTask.size());
		return portFindTask.add(portData);
	}

	public boolean removeTask(Object o) {
		return portFindTask.remove(o);
	}

	public boolean containsTask(Object o) {
		return portFindTask.contains(o);
	}

	/**
	 * Non-blocking: returns null at once when no task is queued.
	 */
	public PortData pollTask() {
		LOG.debug(instanceId + " PortFinderModel pollTask for {} size ", portFindTask.size());
		return portFindTask.poll();
	}

	/**
	 * Result's part
	 */
	public boolean addResult(PortResult portResult) {
		LOG.debug(instanceId + " PortFinderModel addResult for {} size {}", portResult.getSerialNumber(),
				portFindTask.size());
		return portFindResult.add(portResult);
	}

	public boolean removeResult(Object o) {
		return portFindResult.remove(o);
	}

	public boolean containsResult(Object o) {
		return portFindResult.contains(o);
	}

	public PortResult pollResult() {
		LOG.debug(instanceId + " PortFinderModel pollResult for {} size ", portFindResult.size());
		return portFindResult.poll();
	}

	/**
	 * Returns the matched port name, or null when no listed port reported the serial number.
	 */
	public String findPort(String serialNumber, ProxyConfig proxyConfig, String instanceId) {
		lock.lock();
		this.instanceId = instanceId;
		LOG.debug(instanceId + " PortFinder findPort busy by {} ", serialNumber);
		String resultPortName = null;
		getInstance().addTask(new PortData(serialNumber));
		PortFinderThread portFinderThread = new PortFinderFromListThread(proxyConfig, instanceId);
		portFinderThread.start();
		// Sleeping in 200 ms steps until the thread ends works as a join. The thread stops on its
		// own after handling one task.
		while (portFinderThread.isAlive()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Null here means no port matched, because the finder adds a result only on success.
		PortResult portResult = getInstance().pollResult();
		if (portResult != null) {
			resultPortName = portResult.getPortName();
		}
		portFinderThread.interrupt();
		LOG.debug(instanceId + " PortFinder findPort released by {} ", serialNumber);

		lock.unlock();
		return resultPortName;
	}

	/**
	 * Same flow as findPort, but probes only portName and polls every 50 ms. It returns portName
	 * when the device there reports serialNumber, and null otherwise.
	 */
	public String checkPort(String serialNumber, ProxyConfig proxyConfig, String portName, String instanceId) {
		lock.lock();
		
		this.instanceId = instanceId;
		
		LOG.debug(instanceId + " PortFinder checkPort busy by {} {} ", serialNumber, portName);
		
		String resultPortName = null;
		getInstance().addTask(new PortData(serialNumber));
		PortFinderThread portFinderThread = new PortCheckerBySerialThread(proxyConfig, portName, this.instanceId);
		portFinderThread.start();
		while (portFinderThread.isAlive()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		PortResult portResult = getInstance().pollResult();
		if (portResult != null) {
			resultPortName = portResult.getPortName();
		}
		portFinderThread.interrupt();

		LOG.debug(instanceId + " PortFinder checkPort released by {} ", serialNumber);

		lock.unlock();
		return resultPortName;
	}

}
