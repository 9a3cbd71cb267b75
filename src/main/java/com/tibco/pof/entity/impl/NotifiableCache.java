package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.MonitorProvider;
import com.tibco.pof.notification.TransactionNotificationListener;

/**
 * An interface for entity store caches that listen for notification events.
 */
public interface NotifiableCache extends 
    TransactionNotificationListener, MonitorProvider
{

}
