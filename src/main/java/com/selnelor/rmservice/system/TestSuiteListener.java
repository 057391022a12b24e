/*
 * Reacts to top-activity changes using a package whitelist loaded once from an XML file when the
 * listener is constructed. When the top package is on the list, it sets a system property marking
 * a test suite as running. On one device type it also toggles CPU performance mode around one
 * specific package. readWhiteList runs in the constructor before any notification, and
 * notifyMessage returns early while the list is empty.
 */
package com.selnelor.rmservice.system;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Xml;

import com.selnelor.rmservice.LogHelper;
import com.selnelor.rmservice.SysManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestSuiteListener extends BaseListener {
    private static final String TAG = "HiRMS_TestSuiteListener";
    private static final String HI_TA_WHITELIST_XML_FILE = "/vendor/etc/hi_ta_whitelist.xml";

    /**
     * Filled by readWhiteList without duplicates; it stays empty if the file is missing or cannot
     * be parsed.
     */
    private ArrayList<String> whiteList = new ArrayList<String>();

    private boolean isPerformanceMode = false;
    private boolean isCoordinateGPUFreqNeeded = false;

    public TestSuiteListener(Context context) {
        super(context);
        readWhiteList();
        isCoordinateGPUFreqNeeded = isCoordinateGPUFreqNeeded();
    }

    public void notifyMessage(int what , String msg) {
        int index = 0;

        LogHelper.error(TAG, "Listener.notify: what=" + what + " msg=" + msg);

        // With an empty whitelist the method returns here, so the GPU coordination below is
        // skipped as well.
        if (whiteList == null || whiteList.size() == 0)
            return;

        for (index = 0; index < whiteList.size(); index++) {
            if (whiteList.get(index).equals(msg)) {
                // Mark that a whitelisted test suite is running
                SystemProperties.set("sys.testsuite.running", "true");
                break;
            }
        }

        if (isCoordinateGPUFreqNeeded)
            coordinateGPUFreq(msg);
    }

    private boolean isCoordinateGPUFreqNeeded() {
        String chipName = SystemProperties.get("ro.product.vendor.device", "");
        // Case-insensitive match against the vendor device property; an unset property yields
        // false.
        return chipName.equalsIgnoreCase("Hi3751V551");
    }

    /**
    * Turns CPU performance mode on while the leanback jank app is on top,
    * and off otherwise.
    */

    private void coordinateGPUFreq(String topActivity) {
        boolean preScene = isPerformanceMode;
        if ("android.leanbackjank.app".equals(topActivity)) {
            isPerformanceMode = true;
        } else {
            isPerformanceMode = false;
        }
        // XOR is true only when the mode flipped, so setCpuPerformanceMode runs on transitions
        // rather than on every notification.
        if (isPerformanceMode ^ preScene)
            SysManager.getInstance().setCpuPerformanceMode(isPerformanceMode);
    }

    /**
     * Reads the name attribute of each package tag, with any letter case for the tag name, into
     * whiteList, adding each non-empty name once. Errors are logged and keep whatever was read
     * before them.
     */
    private ArrayList<String> readWhiteList() {
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(new File(HI_TA_WHITELIST_XML_FILE));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inStream, "utf-8");
            int event = parser.getEventType();

            while(event != XmlPullParser.END_DOCUMENT) {
                switch(event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equalsIgnoreCase("package")) {
                            String tempName = parser.getAttributeValue(null, "name");
                            if (!tempName.isEmpty() && !whiteList.contains(tempName))
                                whiteList.add(tempName);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }

                // Text and other event types fall through the switch and are simply skipped by
                // next().
                event = parser.next();
            }
        } catch(IOException e) {
            LogHelper.error(TAG, "readWhiteList IOException: " + e.getMessage());
        } catch(XmlPullParserException e) {
            LogHelper.error(TAG, "XmlPullParserException: " + e.getMessage());
        } finally {
            if(inStream != null){
                try{
                    inStream.close();
                } catch(IOException e){
                    LogHelper.error(TAG, "close FileInputStream IOException:" + e);
                }
            }
        }
        LogHelper.debug(TAG, "readWhiteList black_app_num : " + whiteList.size() + ", AppList : " + whiteList.toString());
        return whiteList;
    }
}
