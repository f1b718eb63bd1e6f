package com.zenvavia.io.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

public class Sam4sBluetooth {
	private Context mContext;
	private ArrayList<BluetoothDevice> mDeviceList; // 검색된 장치를 저장하는 리스트 객체
	private BroadcastReceiver mReceiver = null; // 검색 상태를 수신하는 브로드캐스트 수신자
	private boolean bFinderEnable = true;
	private String mFilterString = null;
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	public Sam4sBluetooth(Context context) throws Exception {
		mContext = context;

		// Only asks the user to enable Bluetooth and does not wait, so paired devices below may be
		// read while it is still off.
		if (!(mBluetoothAdapter.isEnabled())) {

			// NEW_TASK is needed because context may not be an Activity.
			Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			turnOn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(turnOn);
		}

		mDeviceList = new ArrayList<BluetoothDevice>(); // 장치 리스트 객체 생성
		CheckPairedDevices(); // 이미 페어링 되어있는 장치 리스트 가져오기
	}

	/*
	 * 주변에 있는 BLUETOOTH 디바이스를 검색한다.
	 */
	public int startSearching() throws InterruptedException {
		try {
			if (mBluetoothAdapter.isEnabled()) {
				// A new receiver is registered on every call; calling twice without stopSearching
				// leaves the earlier one registered.
				mReceiver = new CustomBroadcastReceiver(); // 브로드캐스트 수신자 생성
				IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothDevice.ACTION_FOUND); // 장치 검색시 인텐트
										// ACTION_FOUND
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); // 검색 시작
																				// 인텐트
				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // 검색 종료
																				// 인텐트
				mContext.registerReceiver(mReceiver, filter); // 브로드캐스트 수신자 등록
				bFinderEnable = true;
				mBluetoothAdapter.startDiscovery(); // 장치 검색 시작
			}

		} catch (Exception err) {

		}

		// Always returns -1, whether or not searching started.
		return -1;
	}

	/**
	 * 장치 검색을 중단한다.
	 */
	public int stopSearching() throws Exception {
		try {
			if (mBluetoothAdapter.isEnabled()) {
				bFinderEnable = false;
				mBluetoothAdapter.cancelDiscovery(); // 장치 검색을 중단한다.
			}
			if (mReceiver != null) {
				mContext.unregisterReceiver(mReceiver); // 브로드캐스트 수신자 해제
				mReceiver = null;
			}
		} catch (Exception err) {

		} finally {
			// Clears the reference even when unregister threw, so a later stop does not try again.
			mReceiver = null;
		}

		return -1;
	}

	public void setFilterString(String filter) {
		if (filter == null)
			mFilterString = null;
		else {
			// Filters shorter than 4 characters are ignored.
			if (filter.length() < 4)
				mFilterString = null;
			else
				mFilterString = filter;
		}
	}

	// 검색된 장치에 대한 이용 검증이 필요
	private boolean CHECK_VALIDATE(BluetoothDevice device) {
		if (device == null)
			return false;
		
		if (device.getName() == null) {
			return false;
		}

		// Name checks use lowercase text, so a filter with capitals never matches.
		String name = device.getName().toLowerCase(); // ensure lowercase
		// Devices matching the vendor address prefix are accepted whatever their name.
		String address = device.getAddress().toUpperCase();
		if (name.contains("ellix") == true) // ELLIX
		{
			return true;
		} else if (name.contains("giant") == true) {
			return true;
		} else if (name.contains("gcube") == true) {
			return true;
		} else if (name.contains("opus") == true) {
			return true;
		} else if (name.contains("sam") == true) {
			return true;
		} else if (address.contains("74:F0:7D:") == true) {
			return true;
		} else if (mFilterString != null) {
			// The filter only adds devices; it never excludes one matched above.
			return name.contains(mFilterString);
		}

		return false;
	}

	// 검색된 장치는 자동으로 추가되므로, 추가되기전에 이미 같은주소의 장치가 있는지 확인할때 이용
	private boolean CheckRedundancy(BluetoothDevice device) {
		for (BluetoothDevice registered : mDeviceList) {
			// BluetoothDevice equality compares hardware addresses, so one device is listed once.
			if (registered.equals(device))
				return false;
		}

		return true;
	}

	// 이미 페어링 되어있는 장치의 리스트 얻기
	private void CheckPairedDevices() {
		// 페어링된 디바이스 목록을 얻어옴
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices == null || pairedDevices.size() == 0) {
			return;
		}

		for (BluetoothDevice device : pairedDevices) {
			if (CHECK_VALIDATE(device) && CheckRedundancy(device)) {
				mDeviceList.add(device);
			}
		}
	}

	// 장치 검색 결과를 처리하는 브로드캐스트 수신자 정의
	private class CustomBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); // 인텐트로부터 action을 얻는다
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) { // 장치 검색
																					// 시작한
																					// 경우
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 장치가 검색된
																			// 경우
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // 인텐트에서
																						// 디바이스
																						// 정보
																						// 얻는다.
				Log.d("Sam4sBluetooth",device.getAddress());								
				
				if (CHECK_VALIDATE(device)) {
					if (CheckRedundancy(device))
						mDeviceList.add(device); // 디바이스를 리스트에 추가
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // 장치
																								// 검색
																								// 완료
				if (bFinderEnable == true) {
					// Discovery restarts when it finishes until stopSearching clears
					// bFinderEnable, giving a continuous scan.
					mBluetoothAdapter.startDiscovery();
				}
			}
		}
	}

	public ArrayList<BluetoothDevice> GetDeviceList() {
		
		// Returns null when empty, never an empty list; the list returned is the live one that
		// discovery keeps adding to.
		if (mDeviceList == null || mDeviceList.isEmpty() == true)
			return null;
		
		return mDeviceList;
	}

	public String[] getSearchingResult() throws Exception {
		String address;
		int i = 0;

		if (mDeviceList == null || mDeviceList.size() <= 0)
			return null;

		String[] deviceaddress_list = new String[mDeviceList.size()];

		for (BluetoothDevice bluetoothDevice : mDeviceList) {
			address = bluetoothDevice.getAddress();
			deviceaddress_list[i++] = address;
		}
		return deviceaddress_list;
	}

}
