package com.tibco.repo;

import com.tibco.infra.repository.Monitor;

/*
* @class public RepoPerformanceMonitor extends Thread
* 
* This class extends Thread to periodically collect and
* report performance data to a Monitor object.
* 
*/
public class RepoPerformanceMonitor extends Thread
{
	/*
	 * m_monitor is the Monitor object instance to which
	 * performance data is to be reported.
	 */
	Monitor m_monitor;	 

	/*
	 * 		--- Performance Data Elements ---
	 */

	private int outboundCount = 0;
	private int inboundCount = 0;
	/**
	 * Holds the running total of reply times since the last reset.
	 */
	private long replyTime = 0;
	private long maxOpTime = 0;
	private int maxOpId = 0;

	/*
	 * m_alive denotes whether we are alive or not.
	 */
	boolean m_alive = false;

	/*
	 * performance monitoring event constants
	 * to identify the event/measurement type
	 */
	public final static int INBOUND = 1;
	public final static int OUTBOUND = 2;
	public final static int REPLYTIME = 3;
	
	/*
	* @constructor public RepoPerformanceMonitor(Monitor m_monitor)
	*
	* @param m_monitor -
	* 		Each instance is associated with
	* 		a Monitor object to which it will output
	*		performance data samples.
	*/
	public RepoPerformanceMonitor(Monitor m_monitor)
	{
		this.m_monitor = m_monitor;
	}
	
    /*
	 * 		------ Statistics Support Methods  ------
	 */


	/*
	 * protected synchronized void reset()
	 *
	 * Reset statistics
	 */
	protected synchronized void reset()
	{
		this.outboundCount = 0;
		this.inboundCount = 0;
		this.replyTime = 0;
		this.maxOpTime = 0;
		this.maxOpId = 0;
	}

	/*
	 * protected synchronized void increaseInbound()
	 *
	 * Increase the inboundCount variable
	 */
	protected synchronized void increaseInbound()
	{
		++this.inboundCount;
	}

	/*
	 * protected synchronized void increaseOutbound()
	 *
	 * Increase the outboundCount variable
	 */
	protected synchronized void increaseOutbound()
	{
		++this.outboundCount;
	}

	/*
	 * protected synchronized void increaseReplyTime(long v)
	 *
	 * Add to the total reply time
	 */
	protected synchronized void increaseReplyTime(long v)
	{
		replyTime += v;
	}
	
	/**
	 * Keeps the slowest operation seen since the last reset; ties keep the earlier id.
	 */
	protected synchronized void updateMaxOp(int id, long time){
		if(time > maxOpTime) {
			maxOpTime = time;
			maxOpId = id;
		}
	}

	protected int getInboundCount()
	{ 
		return inboundCount;
	}

	protected int getOutboundCount()
	{ 
		return outboundCount; 
	}
	
	protected long getReplyTime()
	{ 
		return replyTime; 
	}

	/**
	 * Zero outbound messages gives Double.MAX_VALUE, which collectData prints as NA.
	 */
	protected double getAverageRequestReplyTime()
	{
		if (this.outboundCount != 0)
			return (double)this.replyTime / this.outboundCount;
		else
			return Double.MAX_VALUE;
	}
		
	/*
	 * protected StringBuffer collectData()
	 *
	 * Collect data into a buffer and reset the statistics
	 */
	protected StringBuffer collectData()
	{
		StringBuffer str = new StringBuffer();
		str.append("Inbound Message = "+this.getInboundCount());
		str.append("  ");
		str.append("Outbound Message = "+this.getOutboundCount());
		str.append("  ");
		str.append("Longest Operation = "+maxOpId+" Time "+maxOpTime);
		str.append("  ");
		double rp = this.getAverageRequestReplyTime();
		if (rp == Double.MAX_VALUE)
			str.append("Average Request/Reply Time = NA");
		else
			str.append("Average Request/Reply Time = "+rp);

		//reset the statistics
		this.reset();

		return str;
	}
	
	public void run()
	{
		m_alive = true;
		// A null monitor ends the thread immediately.
		while ((m_alive == true) && (null != m_monitor))
		{
			try 
			{
				// Any failure while sleeping, interrupt included, stops the loop for good.
				sleep(m_monitor.getInterval());
			}
			catch (InterruptedException e)
			{                         
				m_alive = false;
				return;
			}
			catch (Exception e)
			{
				m_alive = false;
				return;
			}

			m_monitor.onCollectData(collectData());
		}
	}
	
	/**
	 * Only INBOUND and OUTBOUND count here; other codes are ignored.
	 */
	public void collectPerformanceData(int evt) {
		switch(evt) {
			case INBOUND:
				increaseInbound();
				break;
			case OUTBOUND:
				increaseOutbound();
				break; 
			default:
				break;
		}
	}
	
	/**
	 * Only REPLYTIME is recorded; it adds to the total time and may replace the slowest operation.
	 */
	public void collectPerformanceData(int evt, int id, long val) {
		switch(evt) {
			case REPLYTIME:
				increaseReplyTime(val);
				updateMaxOp(id, val);
				break;
			default:
				break;
		}
	}	

	public void terminate()
	{
		// Takes effect after the current sleep ends; it does not wake the thread.
		m_alive = false;
	}
}
