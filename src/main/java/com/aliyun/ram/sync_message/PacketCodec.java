/*
 * Converts between raw sync message packets, whose value is a JSON string, and typed
 * SyncMessageObject subclasses. decodePacket looks up a Jackson target class from the header type,
 * parses the value into that class, and then attaches the packet's header. encodePacket serializes
 * an object and pairs the resulting string with the object's header. Failures in both directions
 * are reported as PacketDecodeException.
 */
package com.aliyun.ram.sync_message;

import com.aliyun.ram.common.JacksonObjectMapperFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;

public class PacketCodec {
	/**
	 * Maps header type strings to Jackson target classes. It is filled once in the constructor and
	 * only read afterwards, so a type with no entry here cannot be decoded.
	 */
	private final HashMap<String, Class<? extends SyncMessageObject>> classMap =
			new HashMap<String, Class<? extends SyncMessageObject>>();
	
	public PacketCodec() {
		// Role, user and group policy links share one payload shape, so three type strings map to
		// PolicyRelations.
		this.classMap.put("RolePolicies", PolicyRelations.class);
		this.classMap.put("UserPolicies", PolicyRelations.class);
		this.classMap.put("GroupPolicies", PolicyRelations.class);		
		this.classMap.put("UserGroups", GroupRelations.class);
		this.classMap.put("Role", Role.class);
		this.classMap.put("Policy", RamPolicy.class);
		this.classMap.put("ControlPolicy", ControlPolicy.class);
		this.classMap.put("AccountControlRoutes", AccountControlRoutes.class);
		this.classMap.put("TargetControlPolicies", TargetControlPolicies.class);
		this.classMap.put("PrincipalActionVersion", PrincipalActionVersion.class);
		this.classMap.put("ActionDryrun", ActionDryrunRelations.class);
	}
	
	/**
	 * Checks run in a fixed order. A null header throws IllegalArgumentException rather than
	 * PacketDecodeException. An invalid packet yields a header-only object without reading the
	 * value. Only after that are a null value or an unknown type rejected.
	 */
	public SyncMessageObject decodePacket(SyncMessagePacket packet) throws PacketDecodeException {
		// do some simple check
		if (packet.getHeader() == null) {
			throw new IllegalArgumentException("the argument packet has a null header");
		}
		
		// bad message
		if (packet.isValid() == false) {
			return new SyncMessageObject(new SyncMessageHeader(packet.getHeader()));
		}
		
		if (packet.getValue() == null) {
			throw new PacketDecodeException("can not decode sync message with null value");
		}
		
		// get the correct class to json decode
		String type = packet.getHeader().getType();
		Class<? extends SyncMessageObject> cls = this.classMap.get(type);
		if (cls == null) {
			throw new PacketDecodeException("can not decode sync message with unknown type: " + type);
		}
		
		// initialize Jackson json decode facility
		ObjectMapper mapper = JacksonObjectMapperFactory.create();
		
		// try to decode
		try {
			// The header comes from the packet, not from the JSON, so it is set on the decoded
			// object after parsing.
			SyncMessageObject object = mapper.readValue(packet.getValue(), cls);
			object.setHeader(packet.getHeader());
			return object;
		} catch (JsonMappingException e) {
			throw new PacketDecodeException("fail to json decode sync message value", e);
		} catch (JsonProcessingException e) {
			throw new PacketDecodeException("fail to json decode sync message value", e);
		} catch (IOException e) {
			throw new PacketDecodeException("fail to json decode sync message value", e);
		}
	}
	
	public SyncMessagePacket encodePacket(SyncMessageObject object) throws PacketDecodeException {
		// json encode
		ObjectMapper mapper = JacksonObjectMapperFactory.create();
		String value;
		try {
			value = mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new PacketDecodeException("fail to json encode sync message object", e);
		}
		// The header travels in the packet beside the JSON string, not inside it.
		return new SyncMessagePacket(object.getHeader(), value);
	}
}
