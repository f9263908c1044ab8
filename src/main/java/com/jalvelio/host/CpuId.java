package com.jalvelio.host;

// register values reported by the x86 CPUID instruction for one info type

public interface CpuId {
	/**
	 * Each instance holds the four registers returned for this info type.
	 */
	int getInfoType();
	int getEAX();
	int getEBX();
	int getECX();
	int getEDX();
	
	byte[] toByteArray();
}
