/*
 * Transport kinds a receiver can use, with predicates for tcp, udp and ssl only. toList returns
 * the lowercase constant names in declaration order.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum Protocol {
  tcp,
  udp, 
  ssl, 
  file,
  http,
  grpc;

  public boolean isTCP() {
	  return this.equals(tcp);
  }
  
  public boolean isUDP() {
	  return this.equals(udp);
  }

  public boolean isSsl() {
	  return this.equals(ssl);
  }

  public static List<String> toList() {
	  List<String> list = Lists.newArrayList();
	  for (Protocol protocol : values()) {
		  list.add(protocol.name());
	  }
	  return list;
  }

}
