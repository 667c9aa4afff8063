/*
 * Delivers queued broker messages to one receiver on a dedicated thread, and takes in new messages
 * as an Observer. update() wraps each observed message, numbers it and offers it to the
 * MessageBuffer. run() peeks that buffer, sends through a lazily built Transport, passes replies
 * to ResponseHandler and removes the message once it is delivered. Failures are counted by the
 * inner FC, which the Transport also receives; repeated failures raise suspendPolling so run()
 * backs off before its next pass. While the receiver is in STANDBY, the buffer is forced offline
 * and only the latest standby-suitable message is resent, at most every three minutes.
 */
package project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import project.configXml.Receiver;
import project.configXml.ReceiverState;
import project.externalcommands.OnDemandCommandsManager;
import project.messages.AbstractMessage;
import project.transport.FailureCounter;
import project.transport.ITransportCarryoverState;
import project.transport.OpenLmTransport;
import project.transport.OpenLmTransportException;
import project.transport.RESPONSE_MESSAGE_TYPE;
import project.transport.ServerResponseMessage;
import project.transport.StopTransmittingException;
import project.transport.http.Transport;

public class ReceiverMonitorThread implements Runnable, Observer {

	private static Logger logger = LoggerFactory.getLogger(ReceiverMonitorThread.class.getName());

	private  Receiver receiver;
	private ResponseHandler responseHandler;
	/**
	 * Volatile so that stop() called from another thread ends the run loop after its current pass.
	 */
	private volatile boolean stop = false;
    private boolean swapped = false;
    /**
     * Raised by FC.failed() and by run() after a message exhausts its retries, cleared after a
     * successful send, and read at the top of each run() pass.
     */
    private volatile boolean suspendPolling = false;
    private volatile boolean suspendSending = false;
    private MessageBuffer messageBuffer;
    /**
     * Reset to 0 before each message and after each success; FC increments it, and reaching
     * MAX_SEQUENTIAL_CONNECT_FAILURES ends the retry loop for the current message.
     */
    private AtomicInteger numberOfConnectFailure = new AtomicInteger(0);
    private static final int MAX_SEQUENTIAL_CONNECT_FAILURES = 3;
    /**
     * Left-shift exponent for the cloud backoff; it stops growing at MAX_SUSPEND_SHIFT, so the
     * shift never grows without bound.
     */
    private int suspendCount = 0;
	private static final int MAX_SUSPEND_SHIFT = 18;
	private static final long SUSPEND_MS_ON_PREM = 3000;
    private static final long MAX_SUSPEND_MS_CLOUD = 600000;
	/**
	 * Incremented by setMessageId, so ids handed out start at 1.
	 */
	private long msgCounter = 0;
	private final Object locker = new Object();
	private FailureCounter failureCounter;
    
	/**
	 * Holds messages observed while suspendSending is true until releaseSuspensionBuffer re-offers
	 * clones of them and empties it.
	 */
	private final List<BrokerMessage> suspensionBuffer = new ArrayList<>();

	private Transport transport;
	/**
	 * Set at construction, so didntSendFor measures from creation until the first send attempt.
	 */
	private long lastSendAttempt = System.currentTimeMillis();

    /**
     * Taken from a transport when it is closed and handed to the next one that currentTransport()
     * builds, so this state survives reconnects.
     */
    private ITransportCarryoverState carryoverState;

	private static final long STANDBY_QUERY_INTERVAL = TimeUnit.MINUTES.toMillis(3);
	/**
	 * Starting at 0 makes the first standby check send at once.
	 */
	private long lastHeartbeat = 0;

	private volatile boolean standbyBufferingActivated = false;
	/**
	 * Written by update() on the notifying thread and read by run() on this thread, hence
	 * volatile.
	 */
	private volatile BrokerMessage lastHeartbeatMessage;

	public ReceiverMonitorThread(Receiver receiver,
			MessageBuffer msgBuffer, OnDemandCommandsManager commandsManager) {
		// Created before the try, so failureCounter is always set even if the rest of construction
		// throws.
		failureCounter = new FC();
		try {
			this.receiver = receiver;
			messageBuffer = msgBuffer;
			responseHandler = new ResponseHandler(receiver, commandsManager);

		} catch (Exception ex) {
			// Construction failures are only logged, and the object is still returned, possibly
			// with responseHandler unset.
			logger.error(String.format("error constructing ReceiverMonitorThread for receiver [%s]", receiver.getReceiverUrl()), ex);
		}

	}

	public void stop() {
		stop = true;
	}

	public boolean isStopped() {
		return stop;
	}

	public void run() {
		
		// Tags every log line from this thread with the receiver's host and port.
		MDC.put("logcontext", "receiver" + "-" + receiver.getHost() + "-" + receiver.getPort());

		while (!stop)
		{
			if (suspendPolling) {
				try {
					long duration;
					if (receiver.getSaas()!=null) {
						// Cloud backoff doubles per suspended pass: suspendCount 0 gives 3000 ms,
						// 1 gives 6000, and 7 gives 384000; at 8 the value 768000 is capped to
						// 600000. The count is logged after the increment.
						duration = Math.min(SUSPEND_MS_ON_PREM << suspendCount, MAX_SUSPEND_MS_CLOUD);
						if (suspendCount < MAX_SUSPEND_SHIFT) {
							suspendCount++;
						}
					} else {
						// On-premises receivers always wait a flat 3000 ms, and suspendCount does
						// not grow.
						duration = SUSPEND_MS_ON_PREM;
					}
					logger.debug(String.format("Receiver [%s] is suspended for [%s] ms (attempt %d)", receiver.getReceiverUrl(), duration, suspendCount));
					Thread.sleep(duration);
				} catch (InterruptedException ex) {
					logger.error(String.format("Failed to suspend receiver [%s] ", receiver.getReceiverUrl()));

				}
			}

			try {
				if (receiver.getState() == ReceiverState.STANDBY) {
					// The flag makes forceOfflineForStandby run once per standby period instead of
					// on every 5-second pass.
					if (!standbyBufferingActivated) {
						logger.info(String.format("Receiver [%s] entered standby, forcing buffer offline", receiver.getReceiverUrl()));

						messageBuffer.forceOfflineForStandby();
						standbyBufferingActivated = true;
					}
					long now = System.currentTimeMillis();
					// A heartbeat goes out at most once per STANDBY_QUERY_INTERVAL;
					// sendStandbyHeartbeat updates lastHeartbeat only on success, so a failed send
					// is tried again on the next pass.
					if (now - lastHeartbeat >= STANDBY_QUERY_INTERVAL) {
						sendStandbyHeartbeat();
					}
					Thread.sleep(5000L);
					// Skips draining the buffer entirely while in standby.
					continue; 
				} else {
					if (standbyBufferingActivated) {
                        logger.info(String.format("Receiver [%s] exited standby, resuming normal operation", receiver.getReceiverUrl()));

                        standbyBufferingActivated = false;
                    }
				}

				logger.debug("trying to poll first message from queue of receiver [" + receiver.getReceiverUrl()+"]");
				// Peek rather than poll: the message stays queued until the code below decides to
				// remove it.
				Object element = messageBuffer.peek();
				if (element != null)
				{
					logger.debug(String.format("message polled from queue of receiver [%s]", receiver.getReceiverUrl()));
					BrokerMessage brokerMsg = (BrokerMessage)element;
					if (brokerMsg.isLegacy()) {
						messageBuffer.remove();
						continue;
					}
					if (brokerMsg.canBeSentTo(receiver)) {
						logger.info(String.format("Sending message type [%s] to receiver [%s]", brokerMsg.getMessageType(), receiver.getReceiverUrl()));
						// Messages that need not be buffered are removed before sending, so a
						// failed send drops them; buffered ones are removed only after a
						// successful send.
						boolean removedBeforeSent = brokerMsg.mustBeBuffered()? false : true;
						if (removedBeforeSent) {
							messageBuffer.remove();
						}
						numberOfConnectFailure.set(0); //reset connect failure flag for every msg
						boolean sentOk = false;
						boolean problemInReceiver = false;
						// Repeats until the send succeeds or FC has counted three failures; a
						// receiver-problem reply loops again without counting a failure.
						while (!sentOk && numberOfConnectFailure.get() < MAX_SEQUENTIAL_CONNECT_FAILURES) {
							try {
								lastSendAttempt = System.currentTimeMillis();

								ServerResponseMessage response;
								// The state may have switched to STANDBY mid-retry. handleStandby
								// returns null for unsuitable messages, and null is treated as
								// delivered, so the message is removed.
								if(receiver.getState() == ReceiverState.STANDBY) {
									response = handleStandby(brokerMsg);
								} else {
									response = currentTransport().send(brokerMsg);
								}

								logger.info("message sent");
								if(response != null) {
									RESPONSE_MESSAGE_TYPE type = responseHandler.handle(response);
									if (type == RESPONSE_MESSAGE_TYPE.Error) {
										logger.warn("Server failed on the following message\n" + brokerMsg.asXMLString());
									}
									// Guards against a null type before asking whether it marks a
									// receiver problem.
									problemInReceiver = (type != null && type.isReceiverProblem());
									logger.info("response handled");
								} else {
									logger.debug("response is empty. no need to handle");
									problemInReceiver = false;
								}

								if (problemInReceiver) {
									logger.warn("there is a problem on receiver , not removing last message from message buffer... will try to resend...");
									continue;
								}
								//the message was kept in the buffer until sent, remove it from the queue now
								if (!removedBeforeSent) {
									messageBuffer.remove();
								}
								//reset count successful send, don't wait
								numberOfConnectFailure.set(0);
								suspendPolling = false;
								suspendCount = 0;
								sentOk = true;
								swapped = false;

							} catch (StopTransmittingException ste) {
								// A security failure takes the buffer offline and then sleeps
								// 43200000 ms, which is 12 hours, before the retry loop tries
								// again.
								messageBuffer.goOffline();
								logger.error("Stop transmitting due to security failure.", ste);
								// suspend for a long time instead
								Thread.sleep(43200000);
							} catch (Exception e) {
								// Dropping the transport saves its carryover state and forces a
								// fresh one on the next attempt; failed() increments
								// numberOfConnectFailure.
								closeTransport();
								failureCounter.failed();
								//sent has failed probably due to network error
								logger.error(String.format("failure [#%s] in sending, message to receiver [%s] ", numberOfConnectFailure, receiver.getReceiverUrl()), e);
							}
						} //while(!sentOk && ...)
						// A buffered message is still at the head of the queue here;
						// suspendPolling makes the next pass back off before retrying it.
						if (!sentOk) {
							swapped = false;
							suspendPolling = true;
							//failed to send message even after some trials to sink
							logger.error(String.format("Sending message to [%s] failed [%s] times !!! Sinking didn't resolve the error, checking if need to go offline !!!", receiver.getReceiverUrl(), numberOfConnectFailure));
							//if buffering is activated for the receiver, take the message buffer offline. Otherwise we do nothing
							if (receiver.isActivateBuffering()) {
								logger.error("Buffering is activated, going offline...");
								messageBuffer.goOffline();
							}
							else {
								logger.error(String.format("Not going offline since buffering is not activated for receiver [%s]", receiver.getReceiverUrl()));
							}
						}
					} else {
						logger.warn(String.format("Message of type %s is not relevant to receiver:%s ", brokerMsg.getMessageType(), receiver));
						// Messages this receiver cannot take are discarded so they don't block the
						// queue.
						messageBuffer.remove();
					}

				} else {
					// no message in queue, lets wait a little...
					Thread.sleep(2000);
				}
			} catch (Throwable ex) {
				// Any other error, including an InterruptedException from the sleeps, is logged
				// and the transport dropped; the loop keeps running until stop() is called.
				logger.error("Error in the run() function of the thread of receiver [" + receiver.getReceiverUrl() + "] ", ex);
				closeTransport();
			}
	        
		}

	}

    /**
     * Shuts the transport down but keeps its carryover object for the next one; calling it with no
     * transport only clears the field.
     */
    void closeTransport() {
        if(transport != null)
        {
	        transport.shutdown();
            carryoverState  = transport.getCarryoverObject();
        }
		transport = null;
	}

	/**
	 * Builds a transport only when none exists, restoring any saved carryover state; later calls
	 * reuse the same instance.
	 */
	private Transport currentTransport() throws IOException, OpenLmTransportException {
		if(transport == null)
		{
			transport = new Transport(OpenLmTransport.createTransport(receiver), failureCounter);

			if(carryoverState != null)
			{
				transport.setCarryoverObject(carryoverState);
			}
		}
		return transport;
	}

	@Override
	public void update(Observable o, Object arg) {
		try {
			// Serializes concurrent notifications, so message ids and suspensionBuffer are updated
			// one message at a time.
			synchronized(locker) {
				AbstractMessage msg = (AbstractMessage) arg;
				BrokerMessage brokerMessage = new BrokerMessage(msg);

				boolean isMsgRelevant = true;
				// A message addressed to a specific receiver is accepted only when it is this very
				// Receiver instance (reference comparison); a null destination means every
				// receiver.
				if (brokerMessage.destinationReceiver != null && brokerMessage.destinationReceiver != receiver) {
					isMsgRelevant = false;
				}

				if (isMsgRelevant) {
					if(brokerMessage.isSuitableForStandby()) {
						// Remembers the newest standby-suitable message so sendStandbyHeartbeat
						// can resend it.
						lastHeartbeatMessage = brokerMessage;
					}
					if(suspendSending) {
						suspensionBuffer.add(brokerMessage);
						return;
					}
					boolean isMsgAdded = setMessageIDAndOffer(brokerMessage);
					if (isMsgAdded)
						logger.debug(String.format("successfully added message [%s] to receiver [%s]", (brokerMessage).getMessageType(), receiver.getReceiverUrl()));
							else
						logger.warn(String.format("did not add message [%s] to receiver [%s]", (brokerMessage).getMessageType(), receiver.getReceiverUrl()));
					releaseSuspensionBuffer();
				} else {
					logger.debug(String.format("message is not relevant for url (%s) but to receiver [%s]", receiver.getReceiverUrl(), brokerMessage.destinationReceiver));
				}
			}
		} catch (Exception ex){
			logger.error("failed to handle a message from " + o.toString(), ex);
		}
	}

	/**
	 * Returns false and assigns no id when the buffer is offline and the message is not meant to
	 * be buffered; otherwise the result is that of offer().
	 */
	public boolean setMessageIDAndOffer(BrokerMessage brokerMessage) {
		if (!messageBuffer.isOnline() && !brokerMessage.mustBeBuffered()){
			logger.debug("Message buffer is offline and the message is not supposed to be buffered: " + brokerMessage);
			return false;
		}
		setMessageId(brokerMessage);
		return messageBuffer.offer(brokerMessage.clone());		
	}

	void releaseSuspensionBuffer() {
		if(!suspensionBuffer.isEmpty()) {
			logger.info("Move suspension buffer to the sending queue");
			for(BrokerMessage suspended : suspensionBuffer) {
				// Clones are offered in arrival order, then the list is cleared, so a second call
				// does nothing.
				setMessageId(suspended);
				messageBuffer.offer(suspended.clone());
			}
			suspensionBuffer.clear();
		}
	}

	/**
	 * Increments before assigning, so ids run 1, 2, 3; there is no locking here, only the locker
	 * held by update().
	 */
	private long setMessageId(BrokerMessage msg) {
		msgCounter++;
		logger.debug("adding message id " + msgCounter);
		msg.setMessageId(msgCounter);
		return msgCounter;
	}

	public void suspend() {
		logger.info("Suspend sending");
		suspendSending = true;
	}

	/**
	 * With both arguments null this only flushes suspended messages; otherwise the priority
	 * message goes through update(), which also flushes.
	 */
	public void continueSending(Observable o, Object priorityMessage) {
		logger.info("Continue sending");
		suspendSending = false;
		if(o == null && priorityMessage == null) {
			synchronized(locker) {
				releaseSuspensionBuffer();
			}
		} else {
			update(o, priorityMessage);
		}
	}

	public Receiver getReceiver() {
		return receiver;
	}

	public MessageBuffer getMessageBuffer() {
		return messageBuffer;
	}


	public boolean didntSendFor(int n, TimeUnit unit) {
		// unit.convert truncates: with 90000 ms elapsed and MINUTES it yields 1, so n = 2 returns
		// false and n = 1 returns true.
		long downtimeMs = System.currentTimeMillis() - lastSendAttempt;
		long downtime = unit.convert(downtimeMs, TimeUnit.MILLISECONDS);
		return downtime >= n;
	}

	/**
	 * Shared with each Transport so that failures it reports count toward the same sequential
	 * limit that ends run()'s retry loop.
	 */
	public class FC extends FailureCounter
	{
		@Override
		public void failed() {
			// Every call at or beyond three consecutive failures keeps suspendPolling raised.
			if(numberOfConnectFailure.incrementAndGet() >= MAX_SEQUENTIAL_CONNECT_FAILURES) {
				logger.warn(String.format("receiver failed sequentially to send messages %s times , increasing the pooling interval ", numberOfConnectFailure.get()));
				suspendPolling = true;
			}
		}
	}

	private void sendStandbyHeartbeat() {
		BrokerMessage heartbeat = lastHeartbeatMessage;
		if(heartbeat == null) {
			logger.debug("No message available yet for standby");
			return;
		}

		try {
			logger.info(String.format("Sending [%s] to receiver [%s]",heartbeat.getMessageType().toString(),
					receiver.getReceiverUrl()));

			ServerResponseMessage response = currentTransport().send(heartbeat);
            lastHeartbeat = System.currentTimeMillis();

			if (response != null) {
				RESPONSE_MESSAGE_TYPE type = responseHandler.handle(response);
				logger.info("Standby response handled: " + type);
            }

		} catch (StopTransmittingException ste) {
			// Unlike the send path in run(), this neither takes the buffer offline nor sleeps, and
			// the transport is kept.
			logger.error("Stop transmitting during standby", ste);
		} catch (Exception e) {
			logger.warn("Failed to send standby message to " + receiver.getReceiverUrl(), e);
			closeTransport();
		}
	}

	/**
	 * Returns null without sending for unsuitable messages or when the interval has not elapsed;
	 * run() treats either as delivered. Send errors are only logged, so they also come back as
	 * null.
	 */
	ServerResponseMessage handleStandby(BrokerMessage msg) {
		if(!msg.isSuitableForStandby()) {
			return null;
		}

		ServerResponseMessage response = null;
		try {
			long now = System.currentTimeMillis();

			if(now - lastHeartbeat >= STANDBY_QUERY_INTERVAL) {
				logger.info("Broker in standby mode for receiver " + receiver.getEntryId());
				response = currentTransport().send(msg);
				lastHeartbeat = now;
			}
		} catch (Exception e) {
			logger.warn("Could not send message in standby mode", e);
		}

		return response;
	}
}
