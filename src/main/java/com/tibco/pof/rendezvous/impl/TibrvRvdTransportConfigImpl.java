/*
 * Stores the service, network and daemon strings for a Rendezvous daemon transport and builds a
 * TibrvRvdTransport from them. Each string may contain template markers, which
 * StringTemplateBuilder resolves against the given bean list before use. Any value that expands to
 * an empty string is passed to the constructor as null.
 */
package com.tibco.pof.rendezvous.impl;

import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.rendezvous.TibrvRvdTransportConfig;
import com.tibco.pof.template.Introspectable;
import com.tibco.pof.template.StringTemplateBuilder;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.List;

public class TibrvRvdTransportConfigImpl extends AbstractLogicalEntity
  implements TibrvRvdTransportConfig, Introspectable
{

  protected String Service = null;
  protected String Network = null;
  protected String Daemon = null;

    public Class getEntityType()
    {
      return TibrvRvdTransportConfig.class;
    }

    public String getService()
    {
      return Service;
    }

    public String getNetwork()
    {
      return Network;
    }

    public String getDaemon()
    {
      return Daemon;
    }

    public void setService(String servicename)
    {
      Service = servicename;
    }

    public void setNetwork(String networkname)
    {
      Network = networkname;
    }

    public void setDaemon(String daemonname)
    {
      Daemon = daemonname;
    }

    public TibrvRvdTransport getTibrvRvdTransport(List beans, String description) throws TibrvException
    {
      // length() is called on each expanded string directly, so toString must return non-null for
      // every attribute here.
      String service = StringTemplateBuilder.toString(getService(), beans);
      String network = StringTemplateBuilder.toString(getNetwork(), beans);
      String daemon = StringTemplateBuilder.toString(getDaemon(), beans);

      if (service.length() == 0)
      {
        service = null;
      }

      if (network.length() == 0)
      {
        network = null;
      }
      if (daemon.length() == 0)
      {
        daemon = null;
      }
      TibrvRvdTransport transport;
      // A null or empty description selects the three-argument constructor, so no description is
      // given to the transport.
      if (description != null && description.length() != 0)
      {
        transport =
          new TibrvRvdTransport(service, network, daemon, description);
      }
      else
      {
        transport = new TibrvRvdTransport(service, network, daemon);
      }

      return transport;
    }

    public TibrvRvdTransport getTibrvRvdTransport(List beans) throws TibrvException
    {
        // Shorthand for building the transport without a description.
        return getTibrvRvdTransport(beans, null);
    }
}
