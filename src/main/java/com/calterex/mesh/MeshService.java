package com.calterex.mesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MeshService extends Service
{
	/**
	 * Static definitions for message types passed from the MeshService
	 */
    public static final int MESSAGE_INVALID = 0; 
    
	public static final int MESSAGE_LE_CONNECTED = 1; 
	public static final int MESSAGE_LE_DISCONNECTED = 2; 
    
    
	public static final int MESSAGE_TIMEOUT = 201; 
	public static final int MESSAGE_DEVICE_ID = 202; 
	public static final int MESSAGE_CONFIG_MODELS = 203;
	
	public static final int MESSAGE_GROUP_NUM_GROUPIDS = 204;
	public static final int MESSAGE_GROUP_MODEL_GROUPID = 205;
	public static final int MESSAGE_CONFIG_DEVICE_INFO = 210;
	
	public static final int MESSAGE_BEARER_STATE = 206;	
	public static final int MESSAGE_FIRMWARE_VERSION = 207;
	
	public static final int MESSAGE_LIGHT_STATE = 208;
	public static final int MESSAGE_POWER_STATE = 209;
	public static final int MESSAGE_PING_RESPONSE = 211;
	public static final int MESSAGE_ATTENTION_STATE = 212;	
	public static final int MESSAGE_RECEIVE_STREAM_DATA = 214;
	public static final int MESSAGE_RECEIVE_BLOCK_DATA = 215; 
	public static final int MESSAGE_RECEIVE_STREAM_DATA_END = 216;

    public static final int MESSAGE_ASSOCIATING_DEVICE = 217; 
    public static final int MESSAGE_BRIDGE_NOTIFICATIONS_ENABLED_CHANGED = 218;
    
	//define minimum and maximum package re-transmission intervals
	public static final int MIN_RESEND_INTERVAL_TIME_MS = 100;
	public static final int MAX_RESEND_INTERVAL_TIME_MS = 5000;
	
    public static final int MESSAGE_DEVICE_APPEARANCE = 100;
    public static final int MESSAGE_DEVICE_DISCOVERED = 101;
    public static final int MESSAGE_DEVICE_ASSOCIATED = 102; 
    
    public static final int MESSAGE_DATA_SENT = 213;
	
    
	/**
	 * Static definitions for keys used in bundles passed from the MeshService
	 */
	public static final String EXTRA_DATA = "DATA";
	public static final String EXTRA_SUPPORTS = "SUPPORTS";
	public static final String EXTRA_ENABLED = "ENABLED";
	public static final String EXTRA_TTL = "TTL";
	public static final String EXTRA_DEVICE_ID = "DEVICEID";
    public static final String EXTRA_SRC_DEVICE_ID = "SRC_DEVICEID";
    public static final String EXTRA_GROUP_ID = "GROUPID";
    
	public static final String EXTRA_LEVEL = "LEVEL";
	public static final String EXTRA_INDEX = "INDEX";
	
	public static final String EXTRA_PROMISCUOUS = "PROMISCUOUS";
	public static final String EXTRA_RELAY_ENABLED = "RELAYENABLED";
	public static final String EXTRA_BEARER_ENABLED = "BEARERENABLED";
	public static final String EXTRA_MODELS_BITMAP = "MODELSBITMAP";
	
	public static final String EXTRA_VERSION_MAJOR = "FWVERMAJ";
	public static final String EXTRA_VERSION_MINOR = "FWVERMIN";
	
	public static final String EXTRA_MODEL_NO = "MODELNO";
	
	public static final String EXTRA_ATTRACT_ATTENTION = "ATTRACTATT";
	
	public static final String EXTRA_PROGRESS_INFORMATION = "PROGRESSINFO";
	public static final String EXTRA_DEVICE_INFO_TYPE = "DEVICEINFO";
	public static final String EXTRA_VERSION_INFORMATION = "VERSIONINFORMATION";
	public static final String EXTRA_PID_INFORMATION = "PIDINFORMATION";
	public static final String EXTRA_VID_INFORMATION = "VIDINFORMATION";
	public static final String EXTRA_DEVICE_INFORMATION = "DEVICEINFORMATION";
	public static final String EXTRA_SHORTNAME = "SHORTNAME";
	
	public static final String EXTRA_RSSI = "RSSI";
    public static final String EXTRA_PING_RSSI_AT_RX = "PINGRSSI";
	public static final String EXTRA_PING_TTL_AT_RX = "PINGTTL";
	public static final String EXTRA_PING_DATA = "PINGAB";
	
	public static final String EXTRA_POWER_STATE = "POWERSTATE";
	
	public static final String EXTRA_DATA_LENGTH = "DATALENGTH";
	public static final String EXTRA_DATA_SQN = "DATASQN";
	
	public static final String EXTRA_NUM_GROUP_IDS = "NUMGROUPIDS";
	public static final String EXTRA_GROUP_INDEX = "GROUPINDEX";
	
	public static final String EXTRA_PROGRESS_MESSAGE = "PROGRESSMESSAGE"; 
	
	public static final String EXTRA_UUID = "UUID";
	public static final String EXTRA_UUIDHASH_31 = "UUIDHASH31";
	public static final String EXTRA_UUIDHASH_64 = "UUIDHASH64";
	public static final String EXTRA_APPEARANCE = "APPEARANCE";
	public static final String EXTRA_COLOR_TEMP = "COLORTEMP";
	
	
    public static final String EXTRA_EXPECTED_MESSAGE = "EXPECTEDMESSAGE";
    
    public static final String EXTRA_MESH_REQUEST_ID = "MESHREQUESTID";
    
    public static final String EXTRA_R = "RED";
    public static final String EXTRA_G = "GREEN";
    public static final String EXTRA_B = "BLUE";
    
    
	private boolean discoveryFilterEnabled;
	private boolean continuousLeScanEnabled = false;
	private Handler meshHandler;
	private final IBinder binder = new LocalBinder();
	private HashSet<Integer> discoveredDeviceHashes = new HashSet<Integer>();
	private AtomicBoolean associating = new AtomicBoolean(false);
	private final MeshServiceHandler bridgeHandler = new MeshServiceHandler(this);
	private static final byte[] advertSignature = {(byte)0xf1, (byte)0xfe};
	
	
	private static class MeshServiceHandler extends Handler {

		private final WeakReference<MeshService> serviceRef;

		public MeshServiceHandler(MeshService service) {
			serviceRef = new WeakReference<MeshService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			MeshService service = serviceRef.get();
			if (service == null) {
				return;
			}
			switch(msg.what){
			
                case MESSAGE_DEVICE_DISCOVERED: {
                    if(service != null && service.discoveryFilterEnabled) {
                    	service.dispatchMessage(service.meshHandler, msg.what, msg.getData());
                    }
                    break;
                }
			
                case MESSAGE_DEVICE_ASSOCIATED: { 
                	service.associating.set(false);
                }
                // falls through to forward the message
                
				default: {
	               	service.dispatchMessage(service.meshHandler, msg.what, msg.getData());
					break; 
				}
				
                case 103: { // association did not complete, reported as a timeout
                    service.associating.set(false);
                    Bundle data = new Bundle();
                    data.putInt(EXTRA_EXPECTED_MESSAGE, MESSAGE_DEVICE_ASSOCIATED);
                    data.putInt(EXTRA_UUIDHASH_31, msg.getData().getInt(EXTRA_UUIDHASH_31));
                    data.putInt(EXTRA_MESH_REQUEST_ID, msg.getData().getInt(EXTRA_MESH_REQUEST_ID));
                    service.dispatchMessage(service.meshHandler, MESSAGE_TIMEOUT, data);
                    break;
                }
			}
		}
	}
	
	public class LocalBinder extends Binder {
		public MeshService getService() {
			return MeshService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onDestroy() {
		BridgeController bridge = BridgeController.getInstance();
		if (bridge != null) {
			bridge.close();
		}
		super.onDestroy();
	}
	
    /**
     * Connects to a mesh bridge device.
     * 
     * @param bridgeDevice A Bluetooth device that supports the mesh bridge service.
     */
	public void connectBridge(BluetoothDevice bridgeDevice) {
		MeshTransport2.getInstance().startThreads();
		MaspKeys.getInstance().startWithHandler(bridgeHandler);
		PacketController.getInstance().startWithHandler(bridgeHandler);
		BridgeController.getInstance().connect(this, bridgeDevice);
	}
	
	/**
     * Sets the mesh message handler
     * 
     * @param handler A Handler to receive mesh message callbacks.
     */
	public void setHandler(Handler handler) {
		this.meshHandler = handler;
		BridgeController.getInstance().setHandler(handler);
	}
	
	
    /**
     * Sets the LE scan callback
     * 
     * @param callback An LE scan callback to receive LE scan results.
     */ 
	public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
		BridgeController.getInstance().setLeScanCallback(callback);
	}
	
    /**
     * Disconnects from the current bridge device.
     */
	public void disconnectBridge() {
		BridgeController bridge = BridgeController.getInstance();
		if (bridge != null) {
			bridge.disconnect();
		}
	}
	
	/**
     * Process Mesh advertisement data.
     * 
     * @param advertData Advertisement data as returned by the leScanCallback().
     * @param rssi Signal strength as returned by the leScanCallback().
     * @return true if valid advertisement was found.
     */
	public boolean processMeshAdvert(byte[] advertData, int rssi) {
		boolean result = false;
		
		for (int i = 0; i < advertData.length;) {
			// Extract length, number of bytes from this point
			int length = advertData[i];
			if (length > 3 && 
					i + 3 < advertData.length &&
					advertData[i + 1] == (byte)0x16 &&
					advertData[i + 2] == advertSignature[0] &&
					advertData[i + 3] == advertSignature[1]) {
				if (i + 1 + length <= Math.min(31, advertData.length)) {
					byte[] advertInfo = new byte[length - 3];
					System.arraycopy(advertData, i + 4, advertInfo, 0, advertInfo.length);
					BridgeController.getInstance().processAdvert(advertInfo, rssi);
					//don't continue even if advert is found if the packet is longer than 31 bytes
					result = true;
				}
				break;
			} else if (length == 0) {
				break;
			} else {
				i += Math.max(length + 1,  1);
			}
		}
		
		return result;
	}
	
    /**
     * Enables or disables Mesh scan.
     * 
     * @param enable Set true to enable continuous scan or set false to disable the scan.
     */
	public void setContinuousLeScanEnabled(boolean enable) {
		if (enable || continuousLeScanEnabled) {
			continuousLeScanEnabled = BridgeController.getInstance().setContinuousScan(enable);
		}
	}
	
	/**
     * Enables or disables notifications received from the mesh bridge.
     * 
     * @param enabled True to enable notifications, false to disable.
     */
	public void setBridgeNotificationsEnabled(boolean enabled) {
		BridgeController.getInstance().setNotificationsEnabled(enabled);
	}
	
	/**
     * Sets the next device ID used when attempting to contact devices in mesh network.
     * 
     * @param nextDeviceId device ID of the next device. 
     */
	public void setNextDeviceId(int nextDeviceId) {
		PacketController.getInstance().setNextDeviceId(nextDeviceId);
	}
	
	/**
     * Enables or disables device discovery. When device discovery is enabled continuous scanning is started
     * and {@link #MESSAGE_DEVICE_DISCOVERED} messages are forwarded to the message handler.
     * 
     * @param enable True to enable discovery, false to disable.
     */
	public void setDeviceDiscoveryFilterEnabled(boolean enable) {
		
		if(discoveryFilterEnabled != enable)
		{
			if(enable == false){
				BridgeController.getInstance().setContinuousScan(false);
				discoveredDeviceHashes.clear();
			}
			else{
				BridgeController.getInstance().setContinuousScan(true);
			}
			
			discoveryFilterEnabled = enable;
		}
	}
	
	/**
     * Associates a mesh device with the current mesh network.
     * 
     * @param uuidHash31 31 LSB bits of the UUIDHash of the device that is to be associated. 
     * @param authCode authorization code of the device that is to be associated.
     * @return the request ID used by the {@link #EXTRA_MESH_REQUEST_ID} field with the callback.
     * If another association is already in progress {@link AssociationFailedException} indicating that is thrown. 
     */
	public int associateDevice(int uuidHash31, long authCode) {
		
		//check if associating is in progress. If it is, then throw an exception
		if (associating.getAndSet(true)) {
			throw new AssociationFailedException("Association already in progress. Parallel association disabled");
		}
		
		return MaspKeys.getInstance().associate(uuidHash31, authCode);
	}
	
	/**
     * Converts UUID to hashed UUID.
     * 
     * @param uuid of a mesh device.
     * @return a hashed UUID. 
     */
	public static int getDeviceHashFromUuid(UUID uuid){
		byte[] result = new byte[16];
		ByteUtils.writeLong(uuid.getMostSignificantBits(), result, 0, 8, false);
		ByteUtils.writeLong(uuid.getLeastSignificantBits(), result, 8, 8, false);
		ByteUtils.reverseBytes(result);
		return MeshSecurity.digestToInt(result, false);
	}
	
	/**
     * Retrieves a hashed UUID from a shortcode.
     * 
     * @param shortCode 24 character shortcode that identifies the device. 
     * @return a hashed UUID of the device corresponding to the shortcode. 
     */
	public static int getDeviceHashFromShortcode(String shortCode) {
		long deviceHash = parseShortCode(shortCode).deviceHash & 0x7fffffff;
		return (int)deviceHash;
	}
	
	/**
     * Extracts authorization code from a shortcode.
     * 
     * @param shortCode 24 character shortcode of the device. 
     * @return the 64 bit authorization code extracted from the shortcode. 
     */
	public static long getAuthorizationCode(String shortCode) {
		return parseShortCode(shortCode).authorizationCode;
	}
	
	/**
     * Sets the pass phrase that is used to derive net key used when communicating with mesh network.
     * This pass phrase must be the same as the one set on have have been provisioned in the device.
     * 
     * @param passPhrase A pass phrase string. 
     */
	public void setNetworkPassPhrase(String passPhrase) {
		MeshSecurity.addKey("NETKEY", passPhrase, "\0MCP");
	}
	
	/**
     * Set time period in milliseconds after which packet is re-transmitted if no acknowledgement message is received.
     * 
     * @param timeoutMs Time period specified in milliseconds. 
     */
	public void setResendInterval(long timeoutMs) {
		if ((timeoutMs < MIN_RESEND_INTERVAL_TIME_MS) || (timeoutMs > MAX_RESEND_INTERVAL_TIME_MS)) {
			throw new IllegalArgumentException("Time out value must be between " + MIN_RESEND_INTERVAL_TIME_MS 
					+ " and " + MAX_RESEND_INTERVAL_TIME_MS + " ms.");
		}
		MeshTransport2.getInstance().setTimeout(timeoutMs);
	}
	
	/**
     * Sets the mesh address used by controller.
     * 
     * @param controllerAddress Mesh address of the controller. 
     */
	public void setControllerAddress(short controllerAddress) {
		if ((controllerAddress & 0xffff) <= 0) {
			throw new IllegalArgumentException("Control address must be higher than 0.");
		}	
		PacketController.getInstance().setControllerAddress(controllerAddress);	
	}
	
	/**
     * Returns the mesh address used by controller.
     *
     * @return Mesh address of the controller. 
     */
	public short getControllerAddress() {
		return PacketController.getInstance().getSourceAddress();	
	}
	
	/**
     * Set the number of retries to be used when re-transmitting message after a 
     * time period specified by {@link #setResendInterval(long)}.
     * 
     * @param maxRetries Number of retries.  
     */
	public void setRetryCount(int maxRetries) {
		if (maxRetries < 0) {
			throw new IllegalArgumentException("Number of retries can't be lower than 0.");
		}	
		MeshTransport2.getInstance().setTtl(maxRetries);	
	}
	
	private void dispatchMessage(Handler handler, int messageCode, Bundle data) {
		if (handler != null) {
			Message msg = Message.obtain(handler, messageCode);
			msg.setData(data);
			msg.sendToTarget();
		}
	}
	
    private static final HashMap<Character, Long> charValueMap;
    static {
        charValueMap = new HashMap<Character, Long>();
        charValueMap.put('B', 0L);
        charValueMap.put('b', 1L);
        charValueMap.put('C', 2L);
        charValueMap.put('D', 3L);
        charValueMap.put('d', 4L);
        charValueMap.put('F', 5L);
        charValueMap.put('f', 6L);
        charValueMap.put('G', 7L);
        charValueMap.put('g', 8L);
        charValueMap.put('H', 9L);
        charValueMap.put('h', 10L);
        charValueMap.put('K', 11L);
        charValueMap.put('L', 12L);
        charValueMap.put('M', 13L);
        charValueMap.put('m', 14L);
        charValueMap.put('N', 15L);
        charValueMap.put('n', 16L);
        charValueMap.put('P', 17L);
        charValueMap.put('p', 18L);
        charValueMap.put('R', 19L);
        charValueMap.put('r', 20L);
        charValueMap.put('T', 21L);
        charValueMap.put('t', 22L);
        charValueMap.put('U', 23L);
        charValueMap.put('V', 24L);
        charValueMap.put('W', 25L);
        charValueMap.put('X', 26L);
        charValueMap.put('4', 27L);
        charValueMap.put('5', 28L);
        charValueMap.put('6', 29L);
        charValueMap.put('8', 30L);
        charValueMap.put('9', 31L);
    }
    
    private static class ShortCodeData {
        public long deviceHash;
        public long authorizationCode;
    }
    
    private static ShortCodeData parseShortCode(String shortCode) {
        if (shortCode.length() < 24) {
            throw new IllegalArgumentException("Shortcode is not valid.");
        }
        ShortCodeData result = new ShortCodeData();
        
        long[] charValues = new long[20];
        long sum = 0L;
        int o = 0;
        for (int i = 0; i < shortCode.length(); i++) {
            if ((i + 1) % 5 == 0) {
                continue;  // every fifth character is skipped
            }
            Long value = charValueMap.get(shortCode.charAt(i));
            if (value == null || o == charValues.length) {
                throw new IllegalArgumentException("Shortcode is not valid.");
            }
            sum += value;
            charValues[o++] = value;
        }
        if (sum % 32 != 0) {
            throw new IllegalArgumentException("Shortcode is not valid - checksum check failed.");
        }
        
        result.deviceHash = ((charValues[0] & 31) << 26) |
                ((charValues[1] & 31) << 21) | 
                ((charValues[2] & 31) << 16) | 
                ((charValues[3] & 31) << 11) | 
                ((charValues[4] & 31) << 6) | 
                ((charValues[5] & 31) << 1) |
                ((charValues[6] & 16) >> 4);
        result.authorizationCode = ((charValues[6] & 15) << 60) | 
                    ((charValues[7] & 31) << 55) | 
                    ((charValues[8] & 31) << 50) | 
                    ((charValues[9] & 31) << 45) | 
                    ((charValues[10] & 31) << 40) | 
                    ((charValues[11] & 31) << 35) | 
                    ((charValues[12] & 31) << 30) | 
                    ((charValues[13] & 31) << 25) | 
                    ((charValues[14] & 31) << 20) | 
                    ((charValues[15] & 31) << 15) | 
                    ((charValues[16] & 31) << 10) | 
                    ((charValues[17] & 31) << 5) | 
                    (charValues[18] & 31);
        
        return result;
    }
}
