/*
 * Splits each batch of table entries by whether its path is a network path. The local part goes to
 * the local backup service, then the network part to the network backup service. Both calls
 * receive the same succeeded and failed lists. All four operations follow this pattern.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.NetworkPath;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SizeUiTableService implements FilesUiTableService {

  private final FilesUiTableService localService;
  private final FilesUiTableService networkService;

  @Autowired
  SizeUiTableService(
      FilesUiLocalBackupService localService,
      FilesUiNetworkBackupService networkService) {
    this.localService = localService;
    this.networkService = networkService;
  }
  
  private List<SplitResult> split(List<? extends FilesUiTableEntry> entries) {
    // Each entry lands in exactly one group; [a local, b network, c local] gives local [a, c] and
    // network [b], each keeping input order.
    Predicate<FilesUiTableEntry> predicate = e -> NetworkPath.isNetworkPath(e.getPath());
    
    List<? extends FilesUiTableEntry> localEntries = entries.stream()
        .filter(predicate.negate())
        .collect(Collectors.toList());
        
    List<? extends FilesUiTableEntry> networkEntries = entries.stream()
        .filter(predicate)
        .collect(Collectors.toList());
    
    // Local comes first, and a group that ends up empty is still passed to its service.
    return Arrays.asList(
        new SplitResult(localService, localEntries),
        new SplitResult(networkService, networkEntries));
  }

  @Override
  public void include(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded, 
      List<FilesUiTableEntry> failed) {
    // An exception from the local service stops the loop, so the network entries are then not
    // processed.
    for (SplitResult result : split(entries)) {
      result.getService().include(result.getEntries(), succeeded, failed);
    }
  }

  @Override
  public void exclude(
      List<? extends FilesUiTableEntry> entries, 
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed) {
    for (SplitResult result : split(entries)) {
      result.getService().exclude(result.getEntries(), succeeded, failed);
    }
  }

  @Override
  public void remove(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed) {
    for (SplitResult result : split(entries)) {
      result.getService().remove(result.getEntries(), succeeded, failed);
    }
  }

  @Override
  public void clear(
      List<? extends FilesUiTableEntry> entries,
      List<FilesUiTableEntry> succeeded,
      List<FilesUiTableEntry> failed) {
    for (SplitResult result : split(entries)) {
      result.getService().clear(result.getEntries(), succeeded, failed);
    }
  }

  /**
   * Pairs a target service with the entries it is to handle.
   */
  private static class SplitResult {

    private final FilesUiTableService service;
    private final List<? extends FilesUiTableEntry> entries;

    SplitResult(
        FilesUiTableService service, List<? extends FilesUiTableEntry> entries) {
      this.service = service;
      this.entries = entries;
    }

    public FilesUiTableService getService() {
      return service;
    }

    public List<? extends FilesUiTableEntry> getEntries() {
      return entries;
    }
    
  }

}
