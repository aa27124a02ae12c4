/*
 * Turns an incoming packet into a SyncMessageObject, converting decode and filter failures into a
 * BadValue status on the returned object instead of exceptions. Decoding goes through its own
 * PacketCodec. The filter chain runs only on objects that report themselves valid, and BadValue
 * results are logged both locally and to the remote error logger. Filters are registered per
 * header type in the constructor; the preparation filters parse policy documents and trim them by
 * the service code list given at construction.
 */
package com.aliyun.ram.sync_message;

import com.aliyun.ram.evaluator.IllegalPolicyGrammarException;
import com.aliyun.ram.evaluator.PreparedPolicyDocument;
import com.aliyun.ram.heartbeat.RemoteErrorLogger;
import com.aliyun.ram.heartbeat.RemoteErrorLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Preprocessor {
	private static Logger logger = LoggerFactory.getLogger(Preprocessor.class);
	private final RemoteErrorLogger remoteErrorLogger =
			RemoteErrorLoggerFactory.create(Preprocessor.class);
	
	private final PacketCodec packetCodec = new PacketCodec();
	/**
	 * Filters keyed by header type. Each list runs in insertion order, after the generic filters.
	 */
	private final HashMap<String, LinkedList<Filter>> typeSpecificFilters =
			new HashMap<String, LinkedList<Filter>>();
	private final LinkedList<Filter> genericFilters =
			new LinkedList<Filter>();
	
	/**
	 * Passed to every preparation filter for shrinkStatementsByServices; the no-argument
	 * constructor supplies an empty list.
	 */
	private final List<String> serviceCodeList;
	
	public Preprocessor() {
		this(new ArrayList<String>());
	}
	
	public Preprocessor(List<String> serviceCodeList) {
		this.serviceCodeList = serviceCodeList;
		
		// These keys must match PacketCodec's type strings, because each filter casts to the
		// decoded class: Policy decodes to RamPolicy, ControlPolicy to ControlPolicy, and Role to
		// Role. A mismatch would surface as a ClassCastException.
		this.addTypeSpecificFilter("Policy", new RamPolicyPreparationFilter());
		this.addTypeSpecificFilter("ControlPolicy", new ControlPolicyPreparationFilter());
		this.addTypeSpecificFilter("Role", new AssumedRolePolicyPreparationFilter());
	}
	
	/**
	 * Creates the list for a type on first use, so several filters can be stacked under one type.
	 */
	private void addTypeSpecificFilter(String syncMessageType, Filter filter) {
		LinkedList<Filter> filterList = this.typeSpecificFilters.get(syncMessageType);
		if (filterList == null) {
			filterList = new LinkedList<Filter>();
			this.typeSpecificFilters.put(syncMessageType, filterList);
		}
		
		filterList.add(filter);
	}
	
	/**
	 * A packet that is not valid skips decoding and becomes a header-only object. A failed decode
	 * is also replaced by a header-only object, with status BadValue. A null header still throws
	 * IllegalArgumentException from decodePacket, and that exception is not caught here.
	 */
	public SyncMessageObject processSyncMessage(SyncMessagePacket packet) {
		SyncMessageObject syncMessageObject = null;
		
		// transform packet to sync message object
		if (packet.isValid()) {
			try {
				syncMessageObject = this.packetCodec.decodePacket(packet);
			} catch (PacketDecodeException e) {
				syncMessageObject = new SyncMessageObject(new SyncMessageHeader(packet.getHeader()));
				syncMessageObject.getHeader().setStatus("BadValue");
			}
		} else {
			syncMessageObject = new SyncMessageObject(new SyncMessageHeader(packet.getHeader()));
		}
		
		// filter sync message
		if (syncMessageObject.isValid()) {
			try {
				this.filterSyncMessageObject(syncMessageObject);
			} catch (FilterException e) {
				syncMessageObject.getHeader().setStatus("BadValue");
			}
		}
		
		// Covers BadValue from both decoding and filtering.
		if (syncMessageObject.isBadValue()) {
			logger.warn("found BadValue sync message: {}", syncMessageObject.getHeader());
			this.remoteErrorLogger.logError("found BadValue sync message: " + syncMessageObject.getHeader());
		}
		
		return syncMessageObject;
	}
	
	/**
	 * The first filter that throws stops the chain, so the filters after it do not run for that
	 * object.
	 */
	private void filterSyncMessageObject(SyncMessageObject syncMessageObject)
			throws FilterException {
		// do filter chain
		for (Filter filter : this.genericFilters) {
			filter.filterSyncMessage(syncMessageObject);
		}
		
		String type = syncMessageObject.getHeader().getType();
		LinkedList<Filter> specificFilters = this.typeSpecificFilters.get(type);
		if (specificFilters != null) {
			for (Filter filter : specificFilters) {
				filter.filterSyncMessage(syncMessageObject);
			}
		}
	}
	
	/**
	 * Non-static so it can read the enclosing serviceCodeList. It parses the policy document,
	 * shrinks it to the configured services, and stores the result on the RamPolicy. A null
	 * document or a grammar error becomes a FilterException.
	 */
	class RamPolicyPreparationFilter implements Filter {
		public void filterSyncMessage(SyncMessageObject syncMessageObject)
				throws FilterException {
			RamPolicy policy = (RamPolicy)syncMessageObject;
			if (policy.getPolicyDocument() == null) {
				throw new FilterException("policy document is null, key: "
						+ policy.getHeader().getKey());
			}
			
			// parse the policy document
			PreparedPolicyDocument preparedPolicyDocument;
			try {
				preparedPolicyDocument = PreparedPolicyDocument.prepare(policy.getPolicyDocument());
				preparedPolicyDocument = PreparedPolicyDocument.shrinkStatementsByServices(
						serviceCodeList, preparedPolicyDocument);
			} catch (IllegalPolicyGrammarException e) {
				throw new FilterException("fail to prepare because policy document is illegal", e);
			}
			policy.setPreparedPolicyDocument(preparedPolicyDocument);
		}
	}
	
	/**
	 * Same steps as the RAM policy filter, applied to a ControlPolicy.
	 */
	class ControlPolicyPreparationFilter implements Filter {
		public void filterSyncMessage(SyncMessageObject syncMessageObject)
				throws FilterException {
			ControlPolicy policy = (ControlPolicy)syncMessageObject;
			if (policy.getPolicyDocument() == null) {
				throw new FilterException("policy document is null, key: "
						+ policy.getHeader().getKey());
			}
			
			// parse the policy document
			PreparedPolicyDocument preparedPolicyDocument;
			try {
				preparedPolicyDocument = PreparedPolicyDocument.prepare(policy.getPolicyDocument());
				preparedPolicyDocument = PreparedPolicyDocument.shrinkStatementsByServices(
						serviceCodeList, preparedPolicyDocument);
			} catch (IllegalPolicyGrammarException e) {
				throw new FilterException("fail to prepare because policy document is illegal", e);
			}
			policy.setPreparedPolicyDocument(preparedPolicyDocument);
		}
	}
	
	/**
	 * Prepares the role's AssumeRolePolicy string the same way and stores the result with
	 * setPreparedAssumeRolePolicyDocument.
	 */
	class AssumedRolePolicyPreparationFilter implements Filter {
		public void filterSyncMessage(SyncMessageObject syncMessageObject)
				throws FilterException {
			Role role = (Role)syncMessageObject;
			if (role.getAssumeRolePolicy() == null) {
				throw new FilterException("assumed role policy document is null, key: "
						+ role.getHeader().getKey());
			}
			
			// parse the policy document
			PreparedPolicyDocument preparedPolicyDocument;
			try {
				preparedPolicyDocument = PreparedPolicyDocument.prepare(role.getAssumeRolePolicy());
				preparedPolicyDocument = PreparedPolicyDocument.shrinkStatementsByServices(
						serviceCodeList, preparedPolicyDocument);
			} catch (IllegalPolicyGrammarException e) {
				throw new FilterException("fail to prepare because policy document is illegal", e);
			}
			role.setPreparedAssumeRolePolicyDocument(preparedPolicyDocument);
		}
	}
}
