/*
 * Holds one process-wide instance that builds the sorted parameter map sent with requests. It
 * starts with fixed keys such as ts, app_id and token, then adds the game, agent and device
 * records flattened by MapUtil.format into keys like "device-imei". Game and device data are
 * gathered once at creation and kept, while the agent record and timestamp are rebuilt on each
 * call. updateChargeState and getPhoneInfo(String) change the kept device, so later maps carry
 * those values.
 */
package com.zenrotor.sdkmaster.utils;

import android.content.Context;

import com.blankj.utilcode.util.Utils;
import com.game.sdk.SdkNativeConstant;
import com.zenrotor.sdkjar.util.HuoPhoneUtil;
import com.zenrotor.sdkmaster.SdkConstant;
import com.zenrotor.sdkmaster.inner.InnerSdkManager;
import com.zenrotor.sdkmaster.model.Agent;
import com.zenrotor.sdkmaster.model.Device;
import com.zenrotor.sdkmaster.model.Event;
import com.zenrotor.sdkmaster.model.Game;

import java.util.Map;
import java.util.TreeMap;

public class PhoneInfoMap {

    private Device unionDevice;
    private Game unionGame;

    private PhoneInfoMap() {
        unionGame = getGame();
        // Device values read here, such as IP and network type, stay fixed until the fields are
        // changed by the update methods.
        unionDevice = getDevice();
    }

    public static PhoneInfoMap getInstance() {
        // The holder class is initialised on the first call, so the instance is built lazily and
        // only once under the JVM's class-init locking.
        return SingletonHolder.instance;
    }

    /**
     * Field initialisers run before the constructor body, so context is already set when getGame
     * and getDevice use it.
     */
    private Context context = Utils.getApp();

    public String getAppId() {
        return SdkNativeConstant.appId;
    }

    public String getClientId() {
        return SdkNativeConstant.clientId;
    }

    public String getClientKey() {
        return SdkNativeConstant.clientKey;
    }

    private Agent getAgent() {
        Agent agent = new Agent();
        agent.ch = SdkNativeConstant.agentCh;
        agent.sub_ch = SdkNativeConstant.agentSubCh;
        return agent;
    }

    private Game getGame() {
        Game game = new Game();
        game.pkg_name = context.getPackageName();
        game.app_ver = HuoPhoneUtil.getGameVersion();
        game.h_ver = getClientId();
        game.sdk_ver = SdkConstant.SDK_VER;
        return game;
    }

    private Device getDevice() {
        Device device = new Device();
        device.device_id = HuoPhoneUtil.getDeviceId();
        LogX.i("Device getDevice == ", device.device_id);
        device.imei = HuoPhoneUtil.getIMEI();
        device.oaid = HuoPhoneUtil.getOaid();
        device.idfv = HuoPhoneUtil.getAndroidID();
        device.mac = HuoPhoneUtil.getLocalMac(context);
        device.ip = HuoPhoneUtil.getHostIP();
        device.brand = HuoPhoneUtil.getDeviceManufacturer();
        device.model = HuoPhoneUtil.getDeviceModel();
        device.os = HuoPhoneUtil.getOS();
        device.os_version = HuoPhoneUtil.getOSVersion();
        device.screen = HuoPhoneUtil.getResolution();
        device.net = HuoPhoneUtil.getNetworkType();
        device.imsi = HuoPhoneUtil.getIMSI();
        device.userua = HuoPhoneUtil.getUserUa(InnerSdkManager.getInstance().getAppContext());
        device.disk_space = HuoPhoneUtil.getDiskState();
        device.open_time = HuoPhoneUtil.getOpenTime() + "";
        // Charge state and SIM presence use "2" for true and "1" for false, but is_break uses "1"
        // when rooted.
        device.is_charge = BatteryUtil.getInstance().getChargeState(context) ? "2" : "1";
        device.screen_luminance = HuoPhoneUtil.getBrightness() + "";
        device.has_sim = HuoPhoneUtil.ishasSimCard() ? "2" : "1";
        device.is_break = HuoPhoneUtil.isDeviceRooted() ? "1" : "2";
        return device;
    }

    public Map<String, String> getEventInfo(Event event) {
        Map<String, String> map = getPhoneInfo();
        // event must be non-null, since format returns null for it and putAll would then throw.
        // Event keys are added last, under an "event-" style prefix.
        Map<String, String> eventMap = MapUtil.format(event);
        map.putAll(eventMap);
        return map;
    }

    public void updateChargeState(boolean isCharge) {
        if (unionDevice == null)
            unionDevice = getDevice();
        // Only is_charge changes; the next getPhoneInfo call reports it.
        unionDevice.is_charge = isCharge ? "2" : "1";
    }

    public Map<String, String> getPhoneInfo(String oaid) {
        // The OAID is written into the shared device, so it also shows up in later getPhoneInfo()
        // calls.
        unionDevice.oaid = oaid;
        return getPhoneInfo();
    }

    public Map<String, String> getPhoneInfo() {
        Map<String, String> phoneInfoMap = new TreeMap<>();
        // A fresh millisecond timestamp is taken on every call. The TreeMap keeps all keys sorted.
        phoneInfoMap.put("ts", System.currentTimeMillis() + "");
        phoneInfoMap.put("app_id", getAppId());
        phoneInfoMap.put("client_id", getClientId());
        phoneInfoMap.put("token", SdkConstant.userToken);
        phoneInfoMap.put("format", "json");
        Map<String, String> gameMap = MapUtil.format(unionGame);
        phoneInfoMap.putAll(gameMap);
        // The agent is rebuilt each time, so current SdkNativeConstant channel values are used.
        Agent agent = getAgent();
        Map<String, String> agentInfoMap = MapUtil.format(agent);
        phoneInfoMap.putAll(agentInfoMap);
        Map<String, String> deviceInfoMap = MapUtil.format(unionDevice);
        phoneInfoMap.putAll(deviceInfoMap);
        LogX.d("zenrotor:", "stringMap" + phoneInfoMap.toString());
        return phoneInfoMap;
    }

    private static class SingletonHolder {
        private static PhoneInfoMap instance = new PhoneInfoMap();
    }

}
