/*
 * Host info for when no native code is used: it reports no CPUID data and no memory total, and
 * checks exclusions against the unspecified-platform character sets in IllegalExclusionChars.
 */
package com.jalvelio.host;

import com.google.common.base.Optional;

public class MinimalHostInfoService implements HostInfoService {

	public String getName() {
		return "minimal";
	}
    
    @Override
    public boolean canProvideService() {
        // this implementation uses _no_ native code
        return true;
    }
	
	@Override
	public Optional<CpuId> getCpuId(int type) {
		return Optional.absent();
	}

	@Override
	public Long getTotalMemoryInBytes() {
		return null;
	}

	@Override
	public boolean allCharsInFileExclusionLegal(String file) {
		// The unspecified file set holds no characters, so this check never matches and every file
		// exclusion is legal.
		if (IllegalExclusionChars.ForFiles.ON_UNSPECIFIED.Found.in(file))
		    return false;
		return true;
	}

	@Override
	public boolean allCharsInFolderExclusionLegal(String folder) {
	    // The unspecified folder set is '*' and '?', so "logs*" fails while "logs" passes.
	    if (IllegalExclusionChars.ForFolders.ON_UNSPECIFIED.Found.in(folder))
	        return false;
		return true;
	}

}
