/*
 * Runs an IPTV-style network test and reports its statistics as key/value strings. runTest
 * optionally measures TCP round-trip time through RTT, then starts one IptvClient thread per
 * enabled stream. Stream 1 always runs; streams 2 and 3 run only when their frame count is above
 * zero. Every 200 ms it copies each client's per-frame delay, sequence and order-flag arrays,
 * recomputes loss, jitter, deviation, reordering and loss bursts through updateStats, and updates
 * progress. Once all client threads end, it does a final pass over all frames. getResults and
 * getDetailResults then format the fields filled in by that run.
 */
package weltavia.iptv;

import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.RTAPluginTest;

/**
 * Implementation of the IPTV Test.
 *
 */
public class IptvTest extends RTAPluginTest {

	/**
	 * runTest moves the state from IDLE to RUNNING, and its finally block sets DONE; stopTest also
	 * sets DONE, but the polling loop checks only whether the client threads are alive.
	 */
	public final static int STATE_IDLE = 1;
	public final static int STATE_RUNNING = 2;
	public final static int STATE_DONE = 3;

	private String host;

	// RTT measurement against the selected host
	private int rttCount, rttPort;
	/**
	 * Filled by doRttTest from the RTT getters, in milliseconds; each is -1 when no connect
	 * attempt succeeded.
	 */
	private int rttMin, rttMax, rttAvg;

	// configuration options
	private int port, bytes1, frameSize1, framesPerSecond1, frames1, framesOmit1, lossWindow1;
	private int port2, bytes2, frameSize2, framesPerSecond2, frames2, framesOmit2, lossWindow2;
	private int port3, bytes3, frameSize3, framesPerSecond3, frames3, framesOmit3, lossWindow3;

	// derived test statistics
	private int packetsPerFrame1, packetsPerFrame2, packetsPerFrame3;
	private int percentComplete;
	/**
	 * avgJitter holds the mean delay, jitter holds the mean absolute deviation from that mean,
	 * stdDev holds the standard deviation, and orderPercent holds the share of received packets
	 * flagged as out of order.
	 */
	private double jitter1, loss1, avgJitter1, stdDev1, orderPercent1;
	private double jitter2, loss2, avgJitter2, stdDev2, orderPercent2;
	private double jitter3, loss3, avgJitter3, stdDev3, orderPercent3;
	/**
	 * distLostPackets is the largest loss count found in any lossWindow-packet window; distLost
	 * expresses it as a percentage of the window.
	 */
	private int distLostPackets1, distLostPackets2, distLostPackets3;
	private double distLost1, distLost2, distLost3;

	// primary data arrays which we accumulate during the test
	private long[][] delays1;
	private int[][] seqNumbers1, orderFlags1;
	private long[][] delays2;
	private int[][] seqNumbers2, orderFlags2;
	private long[][] delays3;
	private int[][] seqNumbers3, orderFlags3;

	private int state;
	/**
	 * Stays null unless runTest catches an exception; while it is set, getResults returns null.
	 */
	private ErrorCode errorCode;

	public IptvTest(Hashtable agentProps, AgentTest agentTest) {
		super(agentProps, agentTest);
		state = STATE_IDLE;
		this.host = getHost();

		// Ports come from the server-wide options, while all other settings below come from the
		// per-test options.
		this.port = getMssOption("iptv.port1", 554);
		this.port2 = getMssOption("iptv.port2", 555);
		this.port3 = getMssOption("iptv.port3", 556);

		this.bytes1 = getTestOption("bytes1", 1400);
		this.frameSize1 = getTestOption("framesize1", 41472);
		this.framesPerSecond1 = getTestOption("framespersecond1", 24);
		this.frames1 = getTestOption("frames1", 240);
		this.framesOmit1 = getTestOption("framesomit1", 5);
		this.lossWindow1 = getTestOption("lossdistributionwindow1", 20);

		this.bytes2 = getTestOption("bytes2", 1400);
		this.frameSize2 = getTestOption("framesize2", 5600);
		this.framesPerSecond2 = getTestOption("framespersecond2", 24);
		this.frames2 = getTestOption("frames2", 240);
		this.framesOmit2 = getTestOption("framesomit2", 5);
		this.lossWindow2 = getTestOption("lossdistributionwindow2", 20);

		this.bytes3 = getTestOption("bytes3", 1400);
		this.frameSize3 = getTestOption("framesize3", 5600);
		this.framesPerSecond3 = getTestOption("framespersecond3", 24);
		this.frames3 = getTestOption("frames3", 240);
		this.framesOmit3 = getTestOption("framesomit3", 5);
		this.lossWindow3 = getTestOption("lossdistributionwindow3", 20);

		// An rttCount of 0 skips the RTT step in runTest and leaves the rtt keys out of
		// getResults.
		this.rttCount = getTestOption("rttnumtests", 4);
		this.rttPort = getTestOption("rttport", 0);
		// An RTT port of 0 means the RTT is measured against stream 1's port.
		this.rttPort = (rttPort == 0) ? this.port : this.rttPort;
	}

	/**
	 * Does no incremental work; the whole test runs inside runTest.
	 */
	public int doMore(int time) {
		return 0;
	}

	private void doRttTest() {
		int[] times;
		// Waits 250 ms before measuring; measure then blocks until the RTT thread finishes or its
		// deadline of about 8 s passes.
		IptvUtils.sleepMillis(250);
		StringBuffer log = new StringBuffer();
		log.append("IptvTest.doRttTest " + host + " performing " + rttCount + " port=" + rttPort);
		RTT rtt = new RTT();
		rtt.measure(host, rttPort, rttCount);
		rttMin = rtt.getMinRtt();
		rttMax = rtt.getMaxRtt();
		rttAvg = rtt.getAvgRtt();
		log.append(" max=").append(rttMax).append(" ms, avg=").append(rttAvg).append(" ms, min=").append(rttMin).append("ms");
		// The loop below reads results from every measure call made on this RTT instance, since
		// RTT.run appends to earlier results.
		times = rtt.getResults();
		for (int i = 0; i < times.length; i++)
			log.append(" #").append(i).append("=").append(times[i]).append(" ms");
		OUT(log.toString());
	}
	/**
	 * Computes mean delay per received packet
	 */
	private double meanDelay(final long[][] delay, final int seqno[][], int packetsPerFrame, int iEndFrame, int iStartFrame){
	    // Averages delay over the frames from iStartFrame up to, but not including, iEndFrame, and
	    // skips slots whose sequence value is -1. For example, delays 10, 14 and 18 with one lost
	    // slot give 42 / 3 = 14. The result is 0.0 when nothing was received.
	    int nreceived = 0;
	    double sum1 = 0.0, mean;
        for(int i = iStartFrame; i < iEndFrame; i++){
            for(int j=0; j < packetsPerFrame; j++){
                if (seqno[i][j] == -1)
                    continue;
                nreceived++;
                sum1 += delay[i][j];
            }
        }
        mean = ((nreceived > 0) ? (sum1 / nreceived) : 0.0);
        return mean;
	}
	/**
	 * Computes mean absolute deviation of delay, per packet
	 */
    private double meanAbsDeviation(final double mean, final long[][] delay, final int seqno[][], int packetsPerFrame, int iEndFrame, int iStartFrame){
        // Uses the mean that meanDelay computed, so updateStats must call meanDelay first. With
        // mean 14 and delays 10, 14 and 18, the deviations are 4, 0 and 4, giving 8 / 3 ≈ 2.67.
        // The result is -1.0 when nothing was received.
        int nreceived = 0;
        double sum2 = 0.0, mad;
        for(int i = iStartFrame; i < iEndFrame; i++){
            for(int j=0; j < packetsPerFrame; j++){
                if (seqno[i][j] == -1)
                    continue;
                nreceived++;
                sum2 += Math.abs (delay[i][j] - mean);
            }
        }
        mad = ((nreceived > 0) ? (sum2 / nreceived) : -1.0);
        return mad;
    }	
	/**
	 * Computes percent of lost packets
	 */
	private double lossPercent(int nBytes[][], int packetsPerFrame, int iEndFrame, int iStartFrame){
	    // Counts -1 slots against every slot in the frame range. For example, 2 frames of 4
	    // packets with 1 lost slot give 1 * 100 / 8 = 12.5.
	    double packetLoss;
	    int num_lost_packets=0;
	    for(int i = iStartFrame; i < iEndFrame; i++){
            for(int j =0; j < packetsPerFrame; j++){
                if (nBytes[i][j] == -1){
                    ++num_lost_packets;
                }
            }
	    }
	    packetLoss = num_lost_packets;
	    int nPkts = (iEndFrame - iStartFrame) * packetsPerFrame;
	    return ((nPkts > 0) ? ((packetLoss * 100) / nPkts) : 0.0);
	}
	/**
	 * Finds the largest number of lost packets within a run of maxRun consecutive packets, which may reach into the next frames
	 */
	private int maxConsecutiveLoss(int[][] nBytes, int packetsPerFrame, int iEndFrame, int iStartFrame, int maxRun){

	    // Treats the frames as one flat packet sequence and slides a window of maxRun packets over
	    // it, starting at each packet of each frame. The bound on j stops a window from reaching
	    // past frame iEndFrame. With 4 packets per frame and maxRun 3, the window that starts at
	    // [i][3] covers [i][3], [i+1][0] and [i+1][1].
	    int i, j, k;
	    int iMaxDistLoss = 0, iDistLoss;

        for(i = iStartFrame; i < iEndFrame; i++){
            for(j = 0; j < packetsPerFrame && i * packetsPerFrame + j + maxRun <= iEndFrame * packetsPerFrame; j++){
                iDistLoss = 0;
                for(k = 0; k < maxRun; k++){
                    if(nBytes[i + (j+k) / packetsPerFrame][(j+k) % packetsPerFrame] == -1){
                        OUT("nBytes[" + (i + (j+k) / packetsPerFrame) + "][" + ((j+k) % packetsPerFrame) + "]=" + nBytes[i + (j+k) / packetsPerFrame][(j+k) % packetsPerFrame] + " lost packet");
                        iDistLoss++;
                    }
                }
                if(iDistLoss > iMaxDistLoss){
                    iMaxDistLoss = iDistLoss;
                }
            }

            // Logs the running maximum so far, not the loss inside this frame alone.
            if(iMaxDistLoss > 0){
                OUT("frame =" + i + " iMaxDistLoss=" + iMaxDistLoss);
            }
        }
        return iMaxDistLoss;
	}
    private double delayStdDev(long[][] delay, int seqno[][], int packetsPerFrame, int iEndFrame, int iStartFrame){
    	double sd, mean, sum1 = 0.0, sum2 = 0.0;
        double delta;
        //calculate mean
    	int nPkts = 0;
    	for(int i = iStartFrame; i < iEndFrame; i++){
            for(int j=0; j < packetsPerFrame; j++){
            	if (seqno[i][j] == -1)
            		continue;
            	nPkts++;
            	sum1 += delay[i][j];
            }
    	}
    	mean = sum1 / nPkts;
    	
        //calculate std-dev
    	for(int i = iStartFrame; i < iEndFrame; i++){
            for(int j=0; j < packetsPerFrame; j++){
            	if (seqno[i][j] == -1)
            		continue;
            	sum2 += Math.pow(delay[i][j] - mean, 2.0);
            }
    	}
    	delta = (nPkts > 0) ? Math.sqrt(sum2 / nPkts) : -1.0;
    	return delta;
    }

    /**
     * Computes percent of received packets flagged as out of order
     */
    public double outOfOrderPercent(int[][] orderFlags, int seqno[][], int packetsPerFrame, int iEndFrame, int iStartFrame){
    	// Adds up the order-flag values of received slots; with 0/1 flags, 3 flagged out of 60
    	// received gives 5.0. The result is 0.0 when nothing was received.
    	long outOfOrder = 0;
    	long nPkts = 0;
    	for(int i = iStartFrame; i < iEndFrame; i++){
	      for(int j =0; j < packetsPerFrame; j++){
	          if(seqno[i][j] == -1)
	        	  continue;
	          nPkts++;
	          outOfOrder += orderFlags[i][j];
	      }
	    }
    	return ((nPkts > 0) ? ((double) outOfOrder / nPkts * 100.0) : 0.0);
    }


	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public double getJitter1() {
		return jitter1;
	}

    public double getOrderPercent1() {
		return orderPercent1;
	}

	/**
	 * Each sample is a packet's delay minus the stream's mean delay (avgJitter), so these depend
	 * on updateStats having run.
	 */
	public double[] getJitterSamples1() {
		return toJitterArray(this.delays1, this.framesOmit1, avgJitter1, packetsPerFrame1);
	}
	public double[] getJitterSamples2() {
		return toJitterArray(this.delays2, this.framesOmit2, avgJitter2, packetsPerFrame2);
	}
	public double[] getJitterSamples3() {
		return toJitterArray(this.delays3, this.framesOmit3, avgJitter3, packetsPerFrame3);
	}
	/**
	 * Drops the first framesOmit frames and flattens the rest to (i - framesOmit) *
	 * packetsPerFrame + j. This assumes each row holds at most packetsPerFrame entries. Lost slots
	 * (-1) become 0, and the result is null when there is no data.
	 */
	private static double[] toJitterArray(long[][] delay,int framesOmit, double jitter, int packetsPerFrame) {
		double[] jitters = null;
		if (delay == null || delay.length < 1) {
			return null;
		}
		jitters = new double[(delay.length - framesOmit) * packetsPerFrame];
		for (int i = framesOmit; i < delay.length; i++) {
			for (int j = 0; j < delay[i].length; j++) {
				jitters[((i - framesOmit) * packetsPerFrame) + j] = (delay[i][j] == -1 ? 0 :  delay[i][j] - jitter);
			}
		}
		return jitters;
	}

	/**
	 * Flattens the received sequence values the same way as toJitterArray; lost slots become 0,
	 * and each position is written once on a fresh array.
	 */
	public static int[] sumOfSequence(int[][] seqno, int framesOmit, int packetsPerFrame) {
		int[] sumArray = null;
		if (seqno == null || seqno.length < 1) {
			return null;
		}
		sumArray = new int[(seqno.length - framesOmit) * packetsPerFrame];
		for (int i = framesOmit; i < seqno.length; i++) {
			for (int j = 0; j < seqno[i].length; j++) {
				sumArray[((i - framesOmit) * packetsPerFrame) + j] += (seqno[i][j] == -1 ? 0 :  seqno[i][j]);
			}
		}
		return sumArray;
	}
	public int[] getSequenceSums1() {
		return sumOfSequence(seqNumbers1, framesOmit1, packetsPerFrame1);
	}
	public int[] getSequenceSums2() {
		return sumOfSequence(seqNumbers2, framesOmit2, packetsPerFrame2);
	}
	public int[] getSequenceSums3() {
		return sumOfSequence(seqNumbers3, framesOmit3, packetsPerFrame3);
	}
	public int[] getFlags1() {
		return toFlagArray(this.orderFlags1, this.framesOmit1, packetsPerFrame1);
	}
	public int[] getFlags2() {
		return toFlagArray(this.orderFlags2, this.framesOmit2, packetsPerFrame2);
	}
	public int[] getFlags3() {
		return toFlagArray(this.orderFlags3, this.framesOmit3, packetsPerFrame3);
	}

	/**
	 * Maps an order flag to 1 only when it equals exactly 1; any other value becomes 0.
	 */
	private static int[] toFlagArray(int[][] flag, int framesOmit, int packetsPerFrame) {
		int[] flags = null;
		if (flag == null || flag.length < 1) {
			return null;
		}
		flags = new int[(flag.length - framesOmit) * packetsPerFrame];
		for (int i = framesOmit; i < flag.length; i++) {
			for (int j = 0; j < flag[i].length; j++) {
				flags[((i - framesOmit) * packetsPerFrame) + j] = (flag[i][j]  == 1 ? 1 : 0);
			}
		}
		return flags;
	}
	
	public int[] getLossFlags1() {
		return toLossArray(this.seqNumbers1, this.framesOmit1, packetsPerFrame1);
	}
	public int[] getLossFlags2() {
		return toLossArray(this.seqNumbers2, this.framesOmit2, packetsPerFrame2);
	}
	public int[] getLossFlags3() {
		return toLossArray(this.seqNumbers3, this.framesOmit3, packetsPerFrame3);
	}

	/**
	 * Marks 1 for any negative sequence value, that is, a slot not yet received, and 0 otherwise.
	 */
	private static int[] toLossArray(int[][] seqno, int framesOmit, int packetsPerFrame) {
		int[] flags = null;
		if (seqno == null || seqno.length < 1) {
			return null;
		}
		flags = new int[(seqno.length - framesOmit) * packetsPerFrame];
		for (int i = framesOmit; i < seqno.length; i++) {
			for (int j = 0; j < seqno[i].length; j++) {
				flags[((i - framesOmit) * packetsPerFrame) + j] =  (seqno[i][j] < 0 ? 1 : 0);
			}
		}
		return flags;
	}

    public double getJitter2() {
        // For stream 2 and stream 3 getters, -1.0 signals a disabled stream, so it never mixes
        // with a real measurement.
        return hasStream2() ? jitter2 : -1.0;
	}
    public double getOrderPercent2() {
		return hasStream2() ? orderPercent2 : -1.0;
	}
    public double getJitter3() {
        return hasStream3() ? jitter3 : -1.0;
	}
    public double getOrderPercent3() {
		return hasStream3() ? orderPercent3 : -1.0;
	}
    /**
     * Stream order is fixed at 1, 2, 3, with -1.0 in the place of each disabled stream.
     */
    public double[] getJitterSummary() {
        double[] summary = {
            getJitter1(),
            getJitter2(),
            getJitter3() };
        return summary;
    }

	public double getLoss1() {
		return loss1;
	}

    public double getLoss2() {
        return hasStream2() ? loss2 : -1.0;
    }

    public double getLoss3() {
        return hasStream3() ? loss3 : -1.0;
    }

    public double[] getLossSummary() {
        double[] summary = {
            getLoss1(),
            getLoss2(),
            getLoss3()};
        return summary;
    }

	public int getProgress() {
		return percentComplete;
	}

	public int getState() {
		return state;
	}

    public double getStdDev1() {
        return stdDev1;
    }

    /**
     * @return the stdDev2
     */
    public double getStdDev2() {
        // Unlike the jitter and loss getters, this returns the field as is, which is 0.0 if
        // updateStats never filled it.
        return stdDev2 ;
    }

    public double getStdDev3() {
        return stdDev3;
    }
    public int getDistLostPackets1(){
        return distLostPackets1;
    }
    public int getDistLostPackets2(){
        return distLostPackets2;
    }
    public int getDistLostPackets3(){
        return distLostPackets3;
    }

    public double getDistLost1(){
        return distLost1;
    }

    public double getDistLost2(){
        return distLost2;
    }

    public double getDistLost3(){
        return distLost3;
    }

    public boolean hasStream2() {
        // Decided by the configured frame count alone, the same test runTest uses to start the
        // stream's thread.
        if (this.frames2 > 0)
            return true;
        return false;
    }

    public boolean hasStream3() {
        if (this.frames3 > 0)
            return true;
        return false;
    }

	public int getPercentComplete() {
		return percentComplete;
	}

	public void stopTest() {
		state = STATE_DONE;
	}


	public int getTestTimeout() {
		return 30;
    }

	/**
	 * Builds an ampersand-prefixed key=value string with stream 1 always present. Each stream 2 or
	 * 3 block is added only when that stream is enabled, and the rtt keys only when rttCount > 0.
	 */
	public String getResults() {
		if (getErrorCode() != null) {
			return null;
		}
		String str;
		str = "&iptv.jitter1=" + getJitter1() + "&iptv.loss1=" + getLoss1() + "&iptv.order1=" + getOrderPercent1() + 
		    "&iptv.std1=" + getStdDev1() +
		    "&iptv.distlostpackets1=" + getDistLostPackets1() + 
		    "&iptv.distlost1=" + getDistLost1() +
		    ((hasStream2()) ? 
		        ("&iptv.jitter2=" + getJitter2() + "&iptv.loss2=" + getLoss2() + "&iptv.order2=" + getOrderPercent2() + 
		            "&iptv.std2=" + getStdDev2() + "&iptv.distlostpackets2=" + getDistLostPackets2() + 
		            "&iptv.distlost2=" + getDistLost2()) : "") +
		    ((hasStream3()) ? ("&iptv.jitter3=" + getJitter3() + "&iptv.loss3=" + getLoss3() + "&iptv.order3=" +
		        getOrderPercent3() + "&iptv.std3=" + getStdDev3() + 
		        "&iptv.distlostpackets3=" + getDistLostPackets3() +
		        "&iptv.distlost3=" + getDistLost3()) : "") +
		    ((rttCount > 0) ? (
				"&iptv.rttmin=" + rttMin +
				"&iptv.rttmax=" + rttMax +
				"&iptv.rttavg=" + rttAvg
			) : "");
		return str;
	}

	public String getDetailResults() {
		// Starts with a 64K-character capacity because each list holds one entry per packet, which
		// is 6960 for stream 1 at the defaults.
		StringBuffer sb = new StringBuffer(65536);
		String[] r = formatDetail(getJitterSamples1(), getSequenceSums1(), getFlags1(), getLossFlags1());
		if (r != null) {
			// The four formatDetail strings go under the jtr, byt, seq and los keys, in that
			// order.
			sb.append("&detail.jtr1=").append(r[0]);
			sb.append("&detail.byt1=").append(r[1]);
			sb.append("&detail.seq1=").append(r[2]);
			sb.append("&detail.los1=").append(r[3]);
		}
		if (hasStream2()) {
			r = formatDetail(getJitterSamples2(), getSequenceSums2(), getFlags2(), getLossFlags2());
			if (r != null) {
				sb.append("&detail.jtr2=").append(r[0]);
				sb.append("&detail.byt2=").append(r[1]);
				sb.append("&detail.seq2=").append(r[2]);
				sb.append("&detail.los2=").append(r[3]);
			}
		}
		if (hasStream3()) {
			r = formatDetail(getJitterSamples3(), getSequenceSums3(), getFlags3(), getLossFlags3());
			if (r != null) {
				sb.append("&detail.jtr3=").append(r[0]);
				sb.append("&detail.byt3=").append(r[1]);
				sb.append("&detail.seq3=").append(r[2]);
				sb.append("&detail.los3=").append(r[3]);
			}
		}

		return sb.toString();
	}

	/**
	 * Writes each array as a comma-separated list with no leading comma; the two flag arrays
	 * become y/n. If any input is null, the whole result is null and the caller adds nothing for
	 * that stream.
	 */
	public String[] formatDetail(double[] jitter, int[] sequence, int[] flag, int[] lossFlag) {
		if (jitter == null || sequence == null || flag == null || lossFlag == null) {
			return null;
		}
		StringBuffer sbJtr = new StringBuffer();
		StringBuffer sbSeq = new StringBuffer();
		StringBuffer sbFlg = new StringBuffer();
		StringBuffer sbLos = new StringBuffer();
		int i;

		for (i = 0; i < jitter.length; i++) {
			sbJtr.append((i > 0 ? "," : "") + jitter[i]);
		}
		for (i = 0; i < sequence.length; i++) {
			sbSeq.append((i > 0 ? "," : "") + sequence[i]);
		}
		for (i = 0; i < flag.length; i++) {
			sbFlg.append((i > 0 ? "," : "") + (flag[i] > 0 ? "y" : "n") );
		}
		for (i = 0; i < lossFlag.length; i++) {
			sbLos.append((i > 0 ? "," : "") + (lossFlag[i] > 0 ? "y" : "n") );
		}
		String [] result = new String[] {
				sbJtr.toString(),
				sbSeq.toString(),
				sbFlg.toString(),
				sbLos.toString()
		};
		return result;
	}

    /**
     * Recomputes each stream only when its arrays exist, at least one packet has been received and
     * there is at least one frame row. The range runs from framesOmit up to, but not including,
     * lastFrame, so a stream with no data keeps its earlier values.
     */
    private void updateStats(int received1, int lastFrame1, int received2, int lastFrame2, int received3, int lastFrame3) {
        if ((delays1 != null) && (seqNumbers1 != null) && (received1 > 0) && (delays1.length > 0)) {
            avgJitter1 = meanDelay(delays1, seqNumbers1, packetsPerFrame1, lastFrame1, framesOmit1);
            stdDev1 = delayStdDev(delays1, seqNumbers1, packetsPerFrame1, lastFrame1, framesOmit1);
            jitter1 = meanAbsDeviation(avgJitter1, delays1, seqNumbers1, packetsPerFrame1, lastFrame1, framesOmit1);
            loss1 = lossPercent(seqNumbers1, packetsPerFrame1, lastFrame1, framesOmit1);
            orderPercent1 = outOfOrderPercent(orderFlags1, seqNumbers1, packetsPerFrame1,  lastFrame1, framesOmit1);
            distLostPackets1 =  maxConsecutiveLoss(seqNumbers1, packetsPerFrame1, lastFrame1, framesOmit1, lossWindow1);
            // For example, 5 lost in a 20-packet window gives 5 / 20 * 100 = 25.0.
            distLost1 = (distLostPackets1 > 0 ? (double) distLostPackets1 / lossWindow1 * 100 : 0.0);
        }
        if ((delays2 != null) && (seqNumbers2 != null) && (received2 > 0) && (delays2.length > 0)) {
            avgJitter2 = meanDelay(delays2, seqNumbers2, packetsPerFrame2, lastFrame2, framesOmit2);
            stdDev2 = delayStdDev(delays2, seqNumbers2, packetsPerFrame2, lastFrame2, framesOmit2);
            jitter2 = meanAbsDeviation(avgJitter2, delays2, seqNumbers2, packetsPerFrame2, lastFrame2, framesOmit2);           
            loss2 = lossPercent(seqNumbers2, packetsPerFrame2, lastFrame2, framesOmit2);
            orderPercent2 = outOfOrderPercent(orderFlags2, seqNumbers2, packetsPerFrame2,  lastFrame2, framesOmit2);
            distLostPackets2 =  maxConsecutiveLoss(seqNumbers2, packetsPerFrame2, lastFrame2, framesOmit2, lossWindow2);
            distLost2 = (distLostPackets2 > 0 ? (double) distLostPackets2 / lossWindow2 * 100 : 0.0);
        }
        if ((delays3 != null) && (seqNumbers3 != null) && (received3 > 0) && (delays3.length > 0)) {
            avgJitter3 = meanDelay(delays3, seqNumbers3, packetsPerFrame3, lastFrame3, framesOmit3);
            stdDev3 = delayStdDev(delays3, seqNumbers3, packetsPerFrame3, lastFrame3, framesOmit3);
            jitter3 = meanAbsDeviation(avgJitter3, delays3, seqNumbers3, packetsPerFrame3, lastFrame3, framesOmit3);
            loss3 = lossPercent(seqNumbers3, packetsPerFrame3, lastFrame3, framesOmit3);
            orderPercent3 = outOfOrderPercent(orderFlags3, seqNumbers3, packetsPerFrame3,  lastFrame3, framesOmit3);
            distLostPackets3 =  maxConsecutiveLoss(seqNumbers3, packetsPerFrame3, lastFrame3, framesOmit3, lossWindow3);
            distLost3 = (distLostPackets3 > 0 ? (double) distLostPackets3 / lossWindow3 * 100 : 0.0);
        }
    }

    public void runTest() {
        int received1;
        int lastFrame1;
        int received2;
        int lastFrame2;
        int received3;
        int lastFrame3;
        
        Thread thread2 = null, thread3 = null;
        IptvClient iptv2 = null, iptv3 = null;
        Thread thread;
        IptvClient iptv = null;
        long currentTime;

        // initial state is STATE_IDLE
        state = STATE_RUNNING;
        try {
            if (rttCount > 0) {
                // The RTT measurement finishes before any stream starts, so its traffic does not
                // overlap the streams.
                doRttTest();
            }
            packetsPerFrame1 = frameSize1 / bytes1;
            packetsPerFrame1 = (packetsPerFrame1 < 1 ? 1 : packetsPerFrame1);

            // Derives each stream's seed from one time-based seed plus a fixed offset (0, 31, 73),
            // so the three clients get different seeds.
            long seed = System.currentTimeMillis() % 503;
            iptv = new IptvClient(this, seed, host, port, bytes1, frameSize1, framesPerSecond1, frames1);
            thread = new Thread(iptv, "Stream1");
            thread.start();
            if (this.frames2 > 0) {
                packetsPerFrame2 = (frameSize2 / bytes2);
                packetsPerFrame2 = (packetsPerFrame2 < 1 ? 1 : packetsPerFrame2);   

                iptv2 = new IptvClient(this, seed + 31, host, port2, bytes2, frameSize2, framesPerSecond2, frames2);
                thread2 = new Thread(iptv2, "Stream2");
                thread2.start();
            }
            if (this.frames3 > 0) {
                packetsPerFrame3 = (frameSize3 / bytes3);
                packetsPerFrame3 = (packetsPerFrame3 < 1 ? 1 : packetsPerFrame3); 

                iptv3 = new IptvClient(this, seed + 73, host, port3, bytes3, frameSize3, framesPerSecond3, frames3);
                thread3 = new Thread(iptv3, "Stream3");
                thread3.start();
            }
            received1 = 0;
            received2 = 0;
            received3 = 0;
            lastFrame1 = 0;
            lastFrame2 = 0;
            lastFrame3 = 0;
            int i, j;
            
            long time0 = System.currentTimeMillis();
            // Keeps polling while any started client thread is alive; the frames checks
            // short-circuit, so thread2 and thread3, which stay null for disabled streams, are
            // never read.
            while (thread.isAlive() ||
                    (this.frames2 > 0 && thread2.isAlive()) ||
                    (this.frames3 > 0 && thread3.isAlive()))
            {
                try {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        ;
                    }
                    // The counts are rebuilt from scratch on every poll, because the arrays are
                    // read again in full.
                    received1 = 0; received2 = 0; received3 = 0;
                    lastFrame1 = 0; lastFrame2 = 0; lastFrame3 = 0;

                    delays1 = iptv.getDelays();
                    seqNumbers1 = iptv.getReceivedBytes();
                    orderFlags1 = iptv.getOrderFlags();
                    // lastFrame ends as the highest frame index, from framesOmit on, that holds at
                    // least one received packet.
                    for(i = framesOmit1; i < frames1; i++){
                        for(j=0; j < packetsPerFrame1; j++){
                            if(delays1[i][j] == -1) continue;
                            lastFrame1 = i;
                            ++received1;
                        }
                    }
                    if (frames2 > 0) {
                        delays2 = iptv2.getDelays();
                        seqNumbers2 = iptv2.getReceivedBytes();
                        orderFlags2 = iptv2.getOrderFlags();
                        for(i = framesOmit2; i < frames2; i++){
                            for(j=0; j < packetsPerFrame2; j++){
                                if(delays2[i][j] == -1) continue;
                                lastFrame2 = i;
                                ++received2;
                            }
                        }
                    }
                    if (frames3 > 0) {
                        delays3 = iptv3.getDelays();
                        seqNumbers3 = iptv3.getReceivedBytes();
                        orderFlags3 = iptv3.getOrderFlags();
                        for(i = framesOmit3; i < frames3; i++){
                            for(j=0; j < packetsPerFrame3; j++){
                                if(delays3[i][j] == -1) continue;
                                lastFrame3 = i;
                                ++received3;
                            }
                        }

                    }
                    currentTime = System.currentTimeMillis();
                    // time based progress starts counting after the first 2 seconds
                    long elapsed = (currentTime - time0 > 2000L ? currentTime - 2000L - time0 : 0L);
                    int percent = (int) (elapsed * 100 / (frames1 * 1000 / framesPerSecond1));
                    // The packet-based figure wins when it is ahead; 3480 of 240 * 29 = 6960
                    // packets also gives 50%.
                    percent = Math.max(percent, received1 * 100 / (frames1 * packetsPerFrame1));
                    // Capped at 99 here, so that only the finally block reports 100.
                    percentComplete = Math.min(99, percent);
                    updateStats(received1, lastFrame1, received2, lastFrame2, received3, lastFrame3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            OUT("Tick resolution=" + IptvUtils.getClockResolution());
            
            // Passes each array's row count as both the received count and the end frame, so the
            // final statistics cover every frame after framesOmit; a stream with null arrays gets
            // 0 and is skipped.
            updateStats(delays1 == null ? 0 : delays1.length, delays1 == null ? 0 : delays1.length, 
                    delays2 == null ? 0 : delays2.length, delays2 == null ? 0 : delays2.length, 
                    delays3 == null ? 0 : delays3.length, delays3 == null ? 0 : delays3.length);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure outside the polling loop marks the run as failed, which blanks
            // getResults.
            errorCode = new ErrorCode();
        } finally {
            // Runs on success and on failure alike, so callers waiting on state or progress always
            // see completion.
            percentComplete = 100;
            state = STATE_DONE;
        }
    }
}
