/*
 * Holds a tracking id, either generated as a new GUID or supplied by the caller, plus an ordered
 * list of application info strings. toString joins them all between '#' separators.
 */
package com.tibco.sdk;

import com.tibco.sdk.tools.MGUIDGenerator;
import com.tibco.tibrv.TibrvMsg;

import java.util.Vector;

public class MTrackingInfo
{
        public MTrackingInfo()
        {
            this.trackingId = guidGenerator.newGUID().toString();
        }
        public MTrackingInfo(String guid)
        {
            this.trackingId = guid;
        }
        public void addApplicationInfo(String appInfo)
        {
            if(appInfo == null) return;
            // The list is created lazily, so it stays null until the first non-null info is added.
            if(this.applicationInfos == null)
               applicationInfos = new Vector(10);
            applicationInfos.add(appInfo);
        }

        public String toString()
        {
            // For id "abc" with infos "x" and "y", the result is "#abc#x#y#". With no infos it is
            // "#abc#".
            String result = "#" + this.trackingId ;
            if(applicationInfos != null)
            {
                int size = applicationInfos.size();
                for(int i=0; i< size; i++){
                   result += ("#" + applicationInfos.get(i));
                }
            }
            result += "#";
             return result;
        }
        public String getTrackingId(){ return this.trackingId; }
        public int getApplicationInfoCount()
        {
            if(this.applicationInfos == null) return 0;
            return this.applicationInfos.size();
        }
        public String getApplicationInfo(int i)
        {
            // Index 0 is the tracking id and indexes 1 to the info count are the infos, which the
            // count excludes. With two infos, index 2 gives the second info, while index 3 or -1
            // gives the empty string.
            if(i == 0) return this.getTrackingId();
            if(this.applicationInfos == null || i > this.applicationInfos.size() || i<=0 ) return "";
            return (String)this.applicationInfos.get(i-1);
        }
        private static MGUIDGenerator guidGenerator = new MGUIDGenerator(null);
        private String trackingId;
        private Vector applicationInfos;
        TibrvMsg tibrvMessage;
}
