/*
 * Converts between an MTree and an outer TibrvMsg wrapper. pack writes header fields, the tree's
 * properties, its tracking info and its underlying message under "^data^". unpack checks those
 * headers, rebuilds the tree with its representation settings, and copies non-reserved fields back
 * as properties. msgGuid is shared state: setMsgGuid supplies the GUID that pack embeds, and
 * unpack overwrites it with the GUID read from an incoming message.
 */
package com.tibco.sdk.marshalling;

import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MNode;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.MTree;
import com.tibco.sdk.internal.SdkUtil;
import com.tibco.sdk.tools.MGUID;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.util.Enumeration;

public class MMarshaller implements MarshalConstants {
    /**
     * Read only by pack, and only when requestedType is 2.
     */
    boolean includeGuid = false;
    String encodingName = null;
    MGUID msgGuid = null;

    public MMarshaller(boolean includeGuid) {
        this.includeGuid = includeGuid;
    }

    MGUID getMsgGuid() {
        return this.msgGuid;
    }

    /**
     * Null is ignored, so a previously set GUID stays.
     */
    public void setMsgGuid(MGUID value) {
        if (value != null) {
            this.msgGuid = value;
        }
    }

    public TibrvMsg pack(MTree input, int requestedType) throws MException {
        short type;
        short version;
        MTree tree = input;
        // Trees already in the requested format or in format 1 are wrapped as they are; others are
        // reserialized first.
        if (tree.getMessageFormat() != requestedType && tree.getMessageFormat() != 1) {
            tree = SdkUtil.serializeTree(input, requestedType);
        }
        TibrvMsg res = new TibrvMsg();
        short treeType = tree.getRepresentationType();
        short fmt = tree.getRepresentationFormat();
        short treeVersion = tree.getRepresentationVersion();
        // A tree with its own representation type or version keeps them and its format. Otherwise
        // requestedType 2 gives type 1, version 30, format 10, and any other requested type gives
        // type 2, version 50, format 10.
        if (treeType != 0 || treeVersion != 0) {
            type = treeType;
            version = treeVersion;
        } else {
            type = requestedType == 2 ? (short) 1 : (short) 2;
            fmt = 10;
            version = requestedType == 2 ? (short) 30 : (short) 50;
        }
        try {
            res.add("^pfmt^", fmt);
            res.add("^ver^", version);
            res.add("^type^", type);
            // Requested type 4 is always marked 2; other types get 2 only when TibrvMsg's string
            // encoding is UTF-8, otherwise 1.
            if (requestedType == 4) {
                res.add("^encoding^", (short) 2);
            } else {
                String encoding = TibrvMsg.getStringEncoding();
                if (null != encoding && encoding.equalsIgnoreCase("UTF-8")) {
                    res.add("^encoding^", (short) 2);
                } else {
                    res.add("^encoding^", (short) 1);
                }
            }
            if (requestedType == 2 && this.includeGuid && this.msgGuid != null) {
                String guidStr = this.msgGuid.toString();
                if (guidStr != null) {
                    res.add("^guid^", guidStr);
                }
            }
            // Nested trees are converted to TibrvMsg; leaf nodes are added by their raw data under
            // the same name.
            Enumeration names = tree.newPropertyEnumerator();
            if (names != null) {
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    MNode node = tree.getProperty(name);
                    if (node instanceof MTree) {
                        res.add(name, ((MTree) node).to_tibrvMsg());
                    } else {
                        res.add(name, node.getData());
                    }
                }
            }
            // unpack excludes these reserved names when it rebuilds properties, so they never come
            // back as properties.
            res.add("^tracking^", SdkUtil.toTibrvMsg(tree.getTrackingInfo()));
            res.add("^data^", tree.getUnderlyingMsg());
            return res;
        } catch (TibrvException e) {
            throw new MNestedException("AESDKJ-0407", e);
        }
    }

    public MTree unpack(TibrvMsg skin) throws MException {
        Short pfmt = null;
        try {
            // "^type^" and a TibrvMsg "^data^" are mandatory. Type 2 requires data format 4, any
            // other type requires format 2, and "^pfmt^" is then mandatory too.
            Short type = (Short) skin.get("^type^");
            if (type == null) {
                throw new MException("AESDKJ-0406", "type");
            }
            Object data = skin.get("^data^");
            if (data == null || !(data instanceof TibrvMsg)) {
                throw new MException("AESDKJ-0406", "fmt");
            }
            MTree tree = new MTree((TibrvMsg) data, false);
            int fmt = tree.getMessageFormat();
            if (type.shortValue() == 2) {
                if (fmt != 4) {
                    throw new MException("AESDKJ-0406", "data not XML RV");
                }
            } else if (fmt != 2) {
                throw new MException("AESDKJ-0406", "data not AE RV");
            }
            tree.setRepresentationType(type);
            pfmt = (Short) skin.get("^pfmt^");
            if (pfmt == null) {
                throw new MException("AESDKJ-0406", "fmt");
            }
            tree.setRepresentationFormat(pfmt);
            Short encoding = null;
            // A missing or unreadable encoding is tolerated only for format 2, where it defaults
            // to 0; format 4 without it throws.
            try {
                encoding = (Short) skin.get("^encoding^");
            } catch (Exception e) {
                if (fmt == 2) {
                    encoding = new Short((short) 0);
                }
            }
            if (encoding == null) {
                if (fmt != 2) {
                    throw new MException("AESDKJ-0406", "encoding");
                }
                encoding = new Short((short) 0);
            }
            tree.setRepresentationEncoding(encoding);
            Short ver = null;
            try {
                ver = (Short) skin.get("^ver^");
            } catch (Exception e) {
                if (fmt == 2) {
                    ver = new Short((short) 0);
                }
            }
            // Only format 4 insists on a version.
            if (ver == null && fmt == 4) {
                throw new MException("AESDKJ-0406", "version");
            }
            tree.setRepresentationVersion(ver);
            // For format 2 the GUID is set on the tree and also stored in msgGuid. Any exception
            // here is ignored and leaves whatever was not yet assigned unchanged.
            if (fmt == 2) {
                try {
                    String guidStr = (String) skin.get("^guid^");
                    tree.setAssignMsgGUID(new MGUID(guidStr));
                    this.msgGuid = new MGUID(guidStr);
                } catch (Exception e) {
                }
            }
            try {
                int numFields = skin.getNumFields();
                for (int i = 0; i < numFields; i++) {
                    TibrvMsgField field = skin.getFieldByIndex(i);
                    if (!field.name.equals("^pfmt^") && !field.name.equals("^guid^") && !field.name.equals("^type^") && !field.name.equals("^ver^") && !field.name.equals("^encoding^") && !field.name.equals("^data^") && !field.name.equals("^tracking^")) {
                        // Type 1 fields hold a nested TibrvMsg and become child trees; every other
                        // type is wrapped in an MNode.
                        if (field.type != 1) {
                            MNode node = new MNode(null, field);
                            tree.setProperty(field.name, node);
                        } else {
                            MTree prop = new MTree((TibrvMsg) field.data, false);
                            tree.setProperty(field.name, prop);
                        }
                    }
                }
            } catch (TibrvException ex) {
                throw new MNestedException("AESDKJ-0407", ex);
            }
            try {
                // Tracking info is optional; if it is missing or fails to read, the tree's
                // tracking info is left as it was.
                TibrvMsg tm = (TibrvMsg) skin.get("^tracking^");
                if (tm != null) {
                    tree.setTrackingInfo(readTrackingInfo(tm));
                }
            } catch (Exception e) {
            }
            return tree;
        } catch (TibrvException e) {
            throw new MNestedException("AESDKJ-0407", e);
        }
    }

    /**
     * "^id^" gives the tracking id. Fields 1 to numFields-1 are then tried in turn, and each one
     * found adds its string data as application info; with 3 fields, only 1 and 2 are tried.
     */
    private MTrackingInfo readTrackingInfo(TibrvMsg msg) throws TibrvException {
        MTrackingInfo info = new MTrackingInfo((String) msg.getField("^id^").data);
        int numFields = msg.getNumFields();
        for (int i = 1; i < numFields; i++) {
            TibrvMsgField field = msg.getField(i);
            if (field == null) {
                // fallback lookup by the numeric field id i + 188
                field = msg.getField(94 + i + 94);
            }
            if (field != null) {
                info.addApplicationInfo((String) field.data);
            }
        }
        return info;
    }
}
