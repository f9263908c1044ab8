/*
 * Builds the header value name-edition/version (key=value;key=value;...) from application, VM,
 * operating system and host details, then pairs it with the host's optional CPU info in a
 * ClientUserAgent. Callers chain the setters and call build last. Entries go into a linked map, so
 * they appear in the order they are put, starting with gen, brandid and protocol.
 */
package com.jalvelio.cloud;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ClientUserAgentBuilder {

  /**
   * Sent as the gen entry, the first item inside the parentheses.
   */
  private static final int userAgentVersion = 3;

  private ApplicationInfo applicationInfo;
  private VmInfo vmInfo;
  private OperatingSystemInfo operatingSystemInfo;
  private HostInfo hostInfo;

  public ClientUserAgentBuilder setApplicationInfo(ApplicationInfo applicationInfo) {

    this.applicationInfo = applicationInfo;
    return this;
  }

  public ClientUserAgentBuilder setVmInfo(VmInfo vmInfo) {

    this.vmInfo = vmInfo;
    return this;
  }

  public ClientUserAgentBuilder setOperatingSystemInfo(OperatingSystemInfo operatingSystemInfo) {

    this.operatingSystemInfo = operatingSystemInfo;
    return this;
  }

  public ClientUserAgentBuilder setHostInfo(HostInfo hostInfo) {

    this.hostInfo = hostInfo;
    return this;
  }

  public ClientUserAgent build() {

    // vmInfo has no check here; if it is null, build fails with NullPointerException when the vm
    // entry is added.
    Preconditions.checkNotNull(applicationInfo, "applicationInfo");
    Preconditions.checkNotNull(operatingSystemInfo, "operatingSystemInfo");
    Preconditions.checkNotNull(hostInfo, "hostInfo");

    Map<String, String> map = Maps.newLinkedHashMap();

    map.put("gen", Integer.toString(userAgentVersion));

    // The brand id is joined to compatibility version and brand version with dots. For example, id
    // 7, compatibility 2 and version 5 give brandid=7=2.5.
    map.put(
        "brandid",
        applicationInfo.getBrandId()
            + "="
            + Joiner.on(".")
            .join(
                Arrays.asList(
                    applicationInfo.getBrandCompatibilityVersion(),
                    applicationInfo.getBrandVersion())));

    map.put("protocol", Integer.toString(applicationInfo.getProtocolVersion()));

    // The licences entry is left out when the list is empty. Otherwise each licence is written as
    // its id, or id=version when a version is present, and the items are joined by commas, for
    // example 4=1.2,9.
    if (!applicationInfo.getLicences().isEmpty()) {

      map.put(
          "licences",
          Joiner.on(',')
              .join(
                  applicationInfo.getLicences().stream()
                      .map(
                          input -> {
                            if (input == null) {
                              throw new NullPointerException("input");
                            }

                            Optional<String> version = input.getVersion();
                            if (version.isPresent()) {
                              return Integer.toString(input.getId()) + '=' + version.get();
                            } else {
                              return Integer.toString(input.getId());
                            }
                          })
                      .collect(Collectors.toList())));
    }

    map.put("vm", vmInfo.getName());
    map.put("vmversion", vmInfo.getVersion());

    map.put("os", operatingSystemInfo.getName());

    map.put("osversion", operatingSystemInfo.getVersion());

    map.put("osarch", operatingSystemInfo.getArchitecture());

    // osinfo is optional and appears only when the value is not null.
    if (operatingSystemInfo.getInfo() != null) {

      map.put("osinfo", operatingSystemInfo.getInfo());
    }

    map.put("cpu", Integer.toString(hostInfo.getProcessorCount()));

    // The value is divided by 1024 twice and truncated to an int, so 8589934592 becomes
    // mem-mb=8192.
    if (hostInfo.getTotalMemory() != null) {

      map.put(
          "mem-mb",
          Integer.toString((int) (hostInfo.getTotalMemory() / 1024 / 1024)));
    }

    StringBuilder builder = new StringBuilder();

    builder.append(applicationInfo.getName());

    builder.append('-');

    builder.append(applicationInfo.getEdition());

    builder.append('/');

    builder.append(applicationInfo.getVersion());

    builder.append(" (");

    // The separator starts empty so that the first entry has no leading semicolon; every later
    // entry is preceded by ';'.
    String separator = "";

    for (Map.Entry<String, String> entry : map.entrySet()) {
      builder.append(separator);

      builder.append(entry.getKey());

      builder.append('=');

      builder.append(entry.getValue());

      separator = ";";
    }

    builder.append(')');

    return new ClientUserAgent(builder.toString(), hostInfo.getCpuInfo());
  }
}
