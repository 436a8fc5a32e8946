package unnamed;

/**
 * Bytes the session sent and received since startTime (ms). Kept in Settings, so it is stored
 * with them.
 */
public class DataCounter {

	/**
	 * Counting starts when the counter is created, not at the first byte.
	 */
	public long startTime = System.currentTimeMillis();
	public long bytesSent;
	public long bytesReceived;
}
