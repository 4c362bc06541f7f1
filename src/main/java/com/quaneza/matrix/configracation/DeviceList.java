/*
 * Finds nearby Bluetooth LE readers, asks each one for its mobile key, and lists only those whose
 * key matches the key passed in the starting intent. onCreate checks that Bluetooth is on and that
 * permissions are granted, then scanLeDevice runs a short scan and timerAction binds
 * BluetoothLeService to the first device found. GATT broadcasts drive displayGattServices and
 * displayData, which step connectTimes through tempDevice_list, and message 97 tears down the
 * connection and rebinds for the next device. screenData builds the list when every device has
 * replied or when the size-based timeout fires, whichever comes first. Tapping a row reads that
 * reader's info and opens DeviceSetting.
 */
package com.quaneza.matrix.configracation;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.quaneza.matrix.configracation.BluetoothTool.CellAdapter;
import com.quaneza.matrix.configracation.tool.BaseActivity;
import com.quaneza.matrix.configracation.tool.MessageListener;
import com.quaneza.matrix.configracation.tool.MyApplication;
import com.quaneza.matrix.configracation.tool.StaticLoadingAnimation;
import com.quaneza.matrix.configracation.tool.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceList extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

	private ListView lv;
	private CellAdapter cellAdapter;
	/**
	 * Keys returned by the readers, stored at the same index as their device in tempDevice_list so
	 * screenData can pair them.
	 */
	private List<String> list_key;
	/**
	 * Devices found by the scan, newest first, with no two sharing an address; it is cleared once
	 * screenData has built the list.
	 */
	private List<BluetoothDevice> tempDevice_list;
	private Button backBtn;
	private MyApplication application = null;
	private StaticLoadingAnimation staticLoadingAnimation1;
	BluetoothAdapter mAdapter;
	private BluetoothLeService mBluetoothLeService; //用来连接蓝牙
	public final static String EXTRAS_DEVICE_SEARCHKEY = "DEVICE_SEARCH";
	private String mDeviceAddress = "" , mobileKey_search;
	/**
	 * connectTimes is the index in tempDevice_list of the device being queried. connectStyle is 1
	 * while collecting keys and 2 while reading a tapped row. checkLoadData becomes 1 once
	 * screenData has run. checkGetInfo stays 1 while a tapped row still awaits its reply.
	 */
	private int  checkLoadData = 0 ,connectTimes ,connectStyle = 1 ,cell_positoin = 0,checkGetInfo = 0 ,isconnectService=0;
	private Tool tools;
	private SwipeRefreshLayout mSwipeLayout;
	private ImageView loading;
	/**
	 * Set to 1 only once the needed permissions are confirmed; onStop and onActivityResult check
	 * it.
	 */
	private  int checkBluetoothIsEnable = 0 ; //是否打开蓝牙
	private  boolean isBind = false ; //解除服务的状态
	/**
	 * Guards onRefresh so a pull during a running refresh starts no second scan.
	 */
	private boolean isrefresh = false ; //是不是刷新
    private boolean mScanning ;
    private static final int REQUEST_ENABLE_BT = 1; //请求打开蓝牙
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
	private static final String TAG = DeviceSetting.class.getSimpleName()+"------------------";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);
		lv = findViewById(R.id.listView);
		connectTimes = 0 ;
 		tools = new Tool(this);
		mobileKey_search = getIntent().getStringExtra(EXTRAS_DEVICE_SEARCHKEY);
		list_key = new ArrayList<String>();
		tempDevice_list = new ArrayList<BluetoothDevice>();
		application = (MyApplication) getApplicationContext();
    	// Routes messages such as 97, 98 and 101 from other code in this class to mMsgHandler, so
    	// all connection teardown runs in one place.
    	MyApplication.messageListener = new MessageListener(mMsgHandler);
        // The delay comes from a string resource and must parse as an integer, or parseInt throws
        // and onCreate fails.
        int register_time = Integer.parseInt(this.getResources().getString(R.string.comeBackRigisterTime));
        MyApplication.messageListener.sendMessageDelayed(register_time);
		cellAdapter = new CellAdapter(this);
        mAdapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		loading = findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		mSwipeLayout = findViewById(R.id.swipeLayout);
		mSwipeLayout.setDistanceToTriggerSync(300);
		mSwipeLayout.setProgressViewOffset(true, 0, -200);
		mSwipeLayout.setSize(SwipeRefreshLayout.DEFAULT); 
		mSwipeLayout.setOnRefreshListener(this);
		backBtn = findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceList.this,MobileKey.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v(TAG, "count  - " + cellAdapter.getCount());
				// A tap on an empty list does nothing; otherwise the app switches to info mode and
				// connects only to the tapped reader.
				if(cellAdapter.getCount() > 0 ){
					connectStyle = 2;
					cell_positoin = position;
					mDeviceAddress = cellAdapter.getItemInDeviceList(position).getAddress();
					loadingStartAnimation();
					ConfigBluetoothReader();
					checkGetInfo = 1;
					// Timeout for the info read: if displayData has not reset checkGetInfo to 0
					// within 4500 ms, the connection is torn down with message 98 and the user is
					// told to try again.
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
					
						@Override
						public void run() {
							if(checkGetInfo == 1){
								loadingRemoveAnimation();
								MyApplication.messageListener.sendMessage(98,"BUTTON_NORMAL");
								Toast.makeText(DeviceList.this, "Connect reader fails,tag again", Toast.LENGTH_LONG).show();
							}
						}
					}, 4500);
				}
			}
		});
        Log.v(TAG, "mobile key -- " + mobileKey_search);
        checkBluetoothIsEnableUse();
	}
	
	protected void onResume() {
		super.onResume();
		// From API 33 a runtime receiver must state its export mode; RECEIVER_NOT_EXPORTED limits
		// delivery to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A scan started while the radio was off finds nothing, so it runs again once the user
		// has turned Bluetooth on in the prompt, if scanning was allowed.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK && checkBluetoothIsEnable == 1) {
			scanLeDevice(true);
		}
	}

	/**
	 * Asks for Bluetooth to be enabled without waiting for the answer, then checks permissions for
	 * the running API level. A scan starts at once when they are already held; otherwise it starts
	 * from onRequestPermissionsResult.
	 */
	private void checkBluetoothIsEnableUse(){
		if (!mAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		// API 23 to 30 need only location permission for BLE scans.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&  Build.VERSION.SDK_INT < Build.VERSION_CODES.S  ) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				 
				 ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_CODE_ACCESS_COARSE_LOCATION);
			}else{
				checkBluetoothIsEnable = 1 ;
				scanLeDevice(true);
			}
		}else{
			// API 31 and later also need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, on top of location.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				Log.v(" ---- "," permsiion--- "+ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)+" -- "+ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)+" --- "+ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)+" --- "+ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT));
				if (ActivityCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
						||
						ActivityCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_CODE_ACCESS_COARSE_LOCATION);
				}else{
					Log.v(" ----- "," ------ 有蓝牙权限");
					checkBluetoothIsEnable = 1 ;
					scanLeDevice(true);
				}
			}else{
				// Below API 23 permissions are granted at install, so scanning starts directly.
				checkBluetoothIsEnable = 1 ;
				scanLeDevice(true);
			}
		}
	}
	 @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	        if (requestCode == REQUEST_CODE_ACCESS_COARSE_LOCATION) {
	            // Only the first result is checked, which is BLUETOOTH_SCAN on API 31+ and fine
	            // location on older versions.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	checkBluetoothIsEnable = 1 ;
	            	 scanLeDevice(true);
	            }else{
	            	Toast.makeText(this, "Will not be able to search to the bluetooth device", Toast.LENGTH_LONG).show();
	            }
	        }else{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				Log.v(TAG, " -------- onRequestPermissionsResult ------------ ");
			}
	    }
    protected void onStop() {
    	super.onStop();
    	// Unbinds only when scanning was allowed, since no service can be bound before that.
    	if(checkBluetoothIsEnable == 1){
    		checkBind();
    		Log.e(TAG, "--------------------   -----------------   onStop is invoke!!!");
    	}

    }
    /**
     * Ends the scan 800 ms after it starts. It then begins querying the first device found, arms
     * the overall timeout, or reports that nothing was found.
     */
    private void timerAction(){
    	TimerTask task = new TimerTask() {			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mAdapter.stopLeScan(callback);
						if(tempDevice_list.size() > 0 ){
							connectTimes = 0 ;
							// Querying always starts at index 0, the most recently found device,
							// because containsDeviceList inserts at the front.
							BluetoothDevice device = tempDevice_list.get(connectTimes);	
							mDeviceAddress = device.getAddress();
							Log.v(TAG, "-- mDeviceAddress ---------first----------------- "+mDeviceAddress);
							ConfigBluetoothReader();
							loadingStartAnimation();
							timerActionReloadList();
						}else{
							Log.v(" ---", " ---- 1 ");
							loadingRemoveAnimation();
							// No matching device was found, so the next step is to check whether
							// location is switched off.
							checkGPS();
						}

					}
				});
			}
		};
		Timer timer = new Timer();
		timer.schedule(task, 800);		
    }
    /**
     * With GPS on, an empty scan is reported as no devices; with GPS off, the user is offered the
     * location settings.
     */
    private void checkGPS(){
    	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        	Log.v(" --- ", " --- gps open");
			Toast.makeText(DeviceList.this, "Did not find any bluetooth devices.", Toast.LENGTH_LONG).show();
        }else{
        	Log.v(" --- ", " --- gps no open");
			showRegisterDialog(getResources().getString(R.string.alert_gps));
        }
    }
    /**
     * Runs for each advertisement received during the scan.
     */
    final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback(){

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
			Log.v(TAG, "-----  name - "+device.getName() +"------ address - " + device.getAddress());
			String temp_name = device.getName();
			// Only names longer than 4 characters qualify, and only their first four characters
			// are tested: "MYTI" alone is dropped, while "MYTI01" is kept, and so is "xNX9A"
			// because "xNX9" contains "NX".
			if(temp_name != null && temp_name.length() > 4){
				String temp = temp_name.substring(0,4);
				if(temp.contains("ACX")||temp.contains("MYTI")||temp.contains("NX")){
					containsDeviceList(device);
				}
			} 
		}
    	
    };
    /**
     * Returns silently on API 31+ without BLUETOOTH_SCAN. timerAction is scheduled after both
     * starting and stopping, so the 800 ms stop-and-query step follows every call that gets this
     * far.
     */
    private void scanLeDevice(final boolean enable) {
		Log.v(TAG,"scanLeDevice");
		Log.v(TAG, "开始监听蓝牙------");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return ;
        }
        if (enable) {
            mScanning = true;
            mAdapter.startLeScan(callback);
        } else {
            mScanning = false;
            mAdapter.stopLeScan(callback);
        }
        invalidateOptionsMenu();
        timerAction();
    }
    /**
     * Adds the device at the front unless one with the same address is already listed, so repeated
     * advertisements from one reader count once.
     */
    private void containsDeviceList(BluetoothDevice device){
    	if(tempDevice_list.size() > 0){
    		String isContainsDevice = "0" ;
    		for (int i = 0; i < tempDevice_list.size(); i++) {
    			if(tempDevice_list.get(i).getAddress().equals(device.getAddress())){
    				isContainsDevice = "1";
    				break;
    			}
    		}
    		if(isContainsDevice.equals("0")){
    			tempDevice_list.add(0,device);
    		}
    	}else{
    		tempDevice_list.add(0,device);
    	}
    }
	protected void onPause() {
		super.onPause();
		// The receiver is registered on every resume, so it is unregistered on every pause.
		try {
			Log.v(TAG, "----------------------onPause-------------- unregisterReceiver ---------------");
			unregisterReceiver(mGattUpdateReceiver);
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * The four actions matched in mGattUpdateReceiver; a broadcast with any other action is not
	 * delivered to it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");//连接成功
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");//断开连接
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");//发现服务
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");//收到从设备提供的数据
		return intentFilter;
	}
	
	/**
	 * Dispatches connection state and data broadcasts. A disconnect while devices remain sends
	 * message 97, which tears down the binding and rebinds to the current address, so a dropped
	 * reader is retried until it replies or the list timeout fires.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.v(TAG, "连接成功-----");
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.v(TAG, "断开连接--连接失败---");
				try {
					 Log.v(" ------ " , " --- 重连 ------ "+connectTimes);
					if(connectTimes < tempDevice_list.size())
						MyApplication.messageListener.sendMessage(97,"BUTTON_NORMAL");
				} catch (Exception e) {
					return;
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.v(TAG, "发现服务-----");
				try {
					// Discovery is handled only after onServiceConnected has stored the service;
					// until then mBluetoothLeService is null.
					displayGattServices(mBluetoothLeService.getSupportedGattServices());
				} catch (Exception e) {
					throw e;
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				Log.v(TAG, "有数据返回 ---根据返回的数据来 判断连续发指令的参数-----");
 				displayData(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
			}
		}
	};
	/**
	 * Binding to BluetoothLeService ends here: the service is initialized and then connects to
	 * mDeviceAddress, which ConfigBluetoothReader's callers set beforehand.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,IBinder service) {
			Log.v(TAG, "---begain connect----");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If initialization fails the activity finishes without connecting.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG,"----------------------------------Unable to initialize Bluetooth");
				finish();
				return;
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			if(!mDeviceAddress.equals("")){
				Log.v(TAG,"----- start connect --------");
				mBluetoothLeService.connect(mDeviceAddress);
			}else{
				MyApplication.messageListener.sendMessage(97,"BUTTON_NORMAL");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.v(TAG, "---------------------------- service 断开 -----------------------------------------");
			mBluetoothLeService = null;
		}
	};
	/**
	 * Created during activity construction on the main thread, so its messages run on the UI
	 * thread.
	 */
	Handler mMsgHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Goes to the login screen; this activity stays alive because it is not finished here.
			case MessageListener.MESSAGE_COME_BACK:
				backActioin();
				break;
			case 101:
				runOnUiThread(new Runnable() {        //使用runOnUiThread()方法实现切换
					public void run() {
						Log.v(TAG,"REMOCE -- LOADING ------");
						loadingRemoveAnimation();							
					}
				});
				break;			
			// Sent by the 4500 ms info timeout. It disconnects, closes and unbinds only if the
			// service is still present and initializes; a null service throws, and the catch
			// ignores it.
			case 98:
				Log.v(TAG, "-------------------这里搞事了--------------------------------success ------------ ");
				try {
					if(mBluetoothLeService.initialize()){
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						mBluetoothLeService = null ;
						isconnectService = 0;
						checkBind();
						mBluetoothLeService = null ;
					}
				} catch (Exception e) {
					// the service may already be released
				}
				break;
			// Same teardown as 98, but it always unbinds. It then rebinds while connectTimes still
			// indexes tempDevice_list, so the next connection uses whatever mDeviceAddress holds
			// by then.
			case 97:
				try {
					if(mBluetoothLeService.initialize()){
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
						mBluetoothLeService = null ;
					}
				} catch (Exception e) {
					// the service may already be released
				}
				 isconnectService = 0;
				 checkBind();
				// After screenData clears tempDevice_list its size is 0, so this 97 does not
				// rebind.
				if(tempDevice_list.size() > connectTimes){
					Log.v(TAG, "------times - " +connectTimes);
					ConfigBluetoothReader();
				}
				break;
			}
		}
	};
	/**
	 * Each call binds a fresh service connection; checkBind must be called between calls so the
	 * earlier binding is released first.
	 */
	private void ConfigBluetoothReader(){
		Intent gattServiceIntent = new Intent(DeviceList.this, BluetoothLeService.class);
		isconnectService = 1;
		isBind = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
	/**
	 * Sends a request only on the data service. The type of request depends on connectStyle: the
	 * tapped reader's info, or a key during the scan pass.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		Log.v(TAG, "准备写入数据到蓝牙");
		for (BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().toString().equals(BluetoothLeService.UUID_DATA_SERVICE.toString())) {
				long start = System.currentTimeMillis();
				// Busy-waits 500 ms on the thread delivering the broadcast before writing to the
				// reader.
				while (System.currentTimeMillis() - start < 500) {
				}
				if(connectStyle == 2){
					mBluetoothLeService.getInfoForBluetooth(mobileKey_search);
				}else{
					mBluetoothLeService.getKeyForDLE();
				}
			}
		}
	}
	private void displayData(String str) {
		if (str != null) {
			Log.v(TAG,"str ----------------back data -------------- "+str+
					"---------------times --------"+connectTimes+"-------count - "+tempDevice_list.size());
			Log.v(TAG, "   data length = " + str.length());
			// Info mode: the reply belongs to the tapped row. Clearing checkGetInfo stops the 4500
			// ms timeout from reporting a failure.
			if(connectStyle == 2){
				connectStyle = 1 ;
				checkGetInfo = 0 ;
				MyApplication.messageListener.sendMessage(97,"BUTTON_NORMAL");
				loadingRemoveAnimation();
				// A reply shorter than 8 characters is kept whole and fails the length check below.
				String back_str = str.substring(0, Math.min(8, str.length()));
				Log.v(TAG, "length -- " + back_str.length()+"-------- string -- "+back_str);
				// Replies starting with "Data Err", or of 35 characters or fewer, are treated as
				// failures; longer replies are split and passed on after 100 ms.
				if(back_str.equals("Data Err") || str.length() <= 35 ){
					Toast.makeText(DeviceList.this, "Connect reader fails,tag again", Toast.LENGTH_LONG).show();
				}else{
					List<String> list = tools.subStringWithBluetoothInfo(str);
					Log.v(TAG, "------ data ---------------------listener -------------------- "+str);
					timerActionRequestBluetoothInfo( cell_positoin , 100,list);  
				}
			}else{
				// Key mode: the extracted key is stored at connectTimes, matching the device that
				// was just queried.
				String key = tools.subStringWithMobileKey(str);
				list_key.add(connectTimes , key);
				int count = tempDevice_list.size();
				Log.v(TAG, "     --  xiala ------- list.count - " + count+"----- times - "+connectTimes);
				// Moves to the next device while any remain. With 3 devices, replies at index 0
				// and 1 advance connectTimes to 1 and then 2; the reply at index 2 fails this
				// test, so connectTimes becomes 3 and screenData runs.
				if(count - 1 > connectTimes){
					for (int i = 0; i < count - 1; i++) {
						if(connectTimes == i){
							connectTimes = i + 1;
							mDeviceAddress = tempDevice_list.get(connectTimes).getAddress();
							Log.v(TAG, "-- mDeviceAddress ---------back----------------------------------------- "+mDeviceAddress);
							// Message 97 unbinds the current reader and rebinds, and
							// onServiceConnected then connects to the new mDeviceAddress.
							MyApplication.messageListener.sendMessage(97,"BUTTON_NORMAL");
							break;
						}
					}
				}else{
					connectTimes = tempDevice_list.size();
					Log.v(TAG,"---------- 数据筛选完毕 ----------------------------checkLoadData-- "+checkLoadData);
					// If the timeout has already built the list, checkLoadData is 1, so a late
					// final reply only clears the loading view and shows the failure toast.
					if(checkLoadData == 0 && tempDevice_list.size() > 0){
						screenData();
					}else{
						Log.v(TAG, " ------------- list enuonge-------------");
						MyApplication.messageListener.sendMessage(101,"BUTTON_NORMAL");
						Toast.makeText(DeviceList.this, "Load failed,Please drop down the refresh", Toast.LENGTH_LONG).show();
					}
				}
			}
 		
		}
	}
    /**
     * Keeps the devices whose key equals the searched key. Only indexes with a stored key are
     * checked, so devices that never replied are left out.
     */
    private void screenData(){
    	if(tempDevice_list.size() < 1)return;
    	// Marks the list as built so that the timeout and the last reply cannot both build it.
    	checkLoadData = 1;
		Log.v(" ------ screenData ", " ------ " +list_key);
		for (int i = 0; i < list_key.size(); i++) {
			String tempkey = list_key.get(i);
			Log.v(TAG, " list_key--- " + list_key.get(i)+"------tempkey - "+mobileKey_search+" ---- tempkey -- "+tempkey);
			if(mobileKey_search.equals(tempkey)){
				cellAdapter.addDeviceInList(tempDevice_list.get(i));
			}
		}
		// Clearing the scan results makes the 97 below unbind without rebinding, since no device
		// index remains.
		tempDevice_list.clear();
		lv.setAdapter(cellAdapter);
		cellAdapter.notifyDataSetChanged();
		MyApplication.messageListener.sendMessage(97,"BUTTON_NORMAL");
		MyApplication.messageListener.sendMessage(101,"BUTTON_NORMAL");
		if(cellAdapter.getCount() < 1){
			Toast.makeText(DeviceList.this, "Load failed,Please drop down the refresh", Toast.LENGTH_LONG).show();
		}
		if(isrefresh == true){
			mSwipeLayout.setRefreshing(false);
			isrefresh = false;
		}
    }

    private void backActioin(){
		Intent intent = new Intent(DeviceList.this,LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
    /**
     * Overall timeout for key collection, allowing 3500 ms per device: 3 devices give 10500 ms. If
     * the list is not built by then, it is built from whatever keys have arrived.
     */
    private void timerActionReloadList(){
    	TimerTask task = new TimerTask() {			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(checkLoadData == 0 && tempDevice_list.size() > 0){
							Log.v(TAG, "-------------cell-----count "+tempDevice_list.size());
							screenData();
						}else{
							MyApplication.messageListener.sendMessage(101,"BUTTON_NORMAL");
							Log.v(TAG,"- ------------ timer -----------");
						}

					}
				});
			}
		};
		Timer timer = new Timer();
		timer.schedule(task,(tempDevice_list.size()*3500));		
    }


    /**
     * Opens DeviceSetting for the tapped row after time ms. It reads the row's name and address
     * from cellAdapter, so the list must not have changed since the tap.
     */
    private void timerActionRequestBluetoothInfo( final int position, int time,final List<String> list_info){
    	TimerTask task = new TimerTask() {			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.v(TAG, "mobileKey_search ---- "+mobileKey_search);
						// Pending listener messages are dropped before leaving, so none reach this
						// finishing activity.
						MyApplication.messageListener.removeHandlerCallBackAndMessages();
						Intent intent = new Intent(DeviceList.this,DeviceSetting.class);
						intent.putExtra("DEVICE_NAME", cellAdapter.getItemInDeviceList(position).getName().trim());
						intent.putExtra("DEVICE_ADDRESS", cellAdapter.getItemInDeviceList(position).getAddress());
						intent.putExtra("DEVICE_SEARCH",mobileKey_search);
						// list_info must hold at least two items, the key first and a hex signal
						// value second, or get throws.
						List<String> key_state = screenInfo(list_info.get(0),list_info.get(1));
						Log.v(TAG, "state  - " + key_state.get(0)+"------ rssi - "+list_info.get(1));
						intent.putExtra("DEVICE_KEYSTATE", key_state.get(0));
						intent.putExtra("DEVICE_RSSI", key_state.get(1));
						startActivity(intent);
						finish();
					}
				});
			}
		};
		new Timer().schedule(task, time);
    }

    private void loadingStartAnimation(){
		loading.setVisibility(View.VISIBLE);
		staticLoadingAnimation1 = new StaticLoadingAnimation(14); //新建动画
		staticLoadingAnimation1.setDuration(1400);//设置动画时间
		loading.startAnimation(staticLoadingAnimation1);//开始动画
    }
    /**
     * Also ends any pull-to-refresh, so every path that stops loading resets the refresh state.
     */
    private void loadingRemoveAnimation(){
    	Log.v(" -- ", " --- remove loading");
		isrefresh = false;
		mSwipeLayout.setRefreshing(false);
		loading.clearAnimation();
		loading.setVisibility(View.GONE);
    }
	/**
	 * Returns a two-item list: the key state and the signal value in decimal.
	 */
	private List<String> screenInfo(String key ,String rssi){
		Log.v(TAG, "----- rssi - "+rssi);
		List<String> list = new ArrayList<String>();
		String key_upper = key.toUpperCase();
		String key_lower = key.toLowerCase();
		// The key matches comm_key2 if it equals either its upper-case or its lower-case form; a
		// match gives "2", anything else "1".
		if(key_upper.equals(application.sysInfo.comm_key2) || key_lower.toLowerCase().equals(application.sysInfo.comm_key2)){
			list.add(0,"2");
		}else{  
			list.add(0,"1");
		}
		// The signal value is read as hexadecimal: "A8" gives 168. A value that is not hex makes
		// parseInt throw NumberFormatException.
		int rssiD = Integer.parseInt(rssi, 16);
		String rssi1 = String.valueOf(rssiD);
		if(rssi1.length() > 0){
			list.add(1, rssi1);
		}else{
			list.add(1, "168");
		}
		return list;
	}
	/**
	 * Pull-to-refresh starts a new key-collection pass. The stored keys and displayed devices are
	 * cleared, and checkLoadData is reset so screenData can run again.
	 */
	@Override
	public void onRefresh() {
		Log.v(" --- "," is refresh -- "+isrefresh);
		if(isrefresh == false){
			isrefresh = true;
			connectStyle = 1 ;
			Log.v(TAG, "------ refresh - ing  -- ");
			loadingStartAnimation();
			checkLoadData = 0 ;
			if(list_key.size() > 0){
				list_key.clear();
			}
			cellAdapter.clearDeviceList();
			scanLeDevice(true);
		}
	}
	/**
	 * isBind records whether bindService succeeded, and it is cleared before unbinding. Calling
	 * this twice is harmless, whereas unbinding a connection that is not bound throws
	 * IllegalArgumentException.
	 */
	private void checkBind()
	{ 
		if(isBind){
			Log.v(TAG, " -------------------- checkBind ");
			isBind = false;
			unbindService(mServiceConnection);
		}
	}
	/**
	 * Used when a scan finds nothing and GPS is off; OK opens the system location settings, and
	 * Cancel only closes the dialog.
	 */
	protected void showRegisterDialog(String message){
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,this.getResources().getString(R.string.message_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Request code 0 is not handled in onActivityResult, so returning from the
				// settings does not start a new scan.
				startActivityForResult(intent, 0);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL,this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
		// The buttons are styled after show() because getButton returns null until the dialog is
		// shown.
		Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okBtn.setAllCaps(false);
		okBtn.setTextColor(Color.BLACK);
		Button finishBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		finishBtn.setAllCaps(false);
		finishBtn.setTextColor(Color.BLACK);
	}
}
