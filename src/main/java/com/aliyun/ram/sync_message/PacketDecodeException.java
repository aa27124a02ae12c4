/*
 * Checked RamException subtype that PacketCodec raises for both decoding and encoding failures.
 */
package com.aliyun.ram.sync_message;

import com.aliyun.ram.RamException;

public class PacketDecodeException extends RamException {
	public PacketDecodeException(String msg) {
		super(msg);
	}
	
	public PacketDecodeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
