/*
 * Checks a ProxyModel before it is used and throws one ValidationException holding all problems
 * found. Only an enabled proxy is checked: the host and port are required, and when authentication
 * is on, the username and password are checked. Missing-field messages are joined into one
 * sentence and wrapped in a template. A port-range message is appended on its own line after them.
 */
package com.jalvelio.ui.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.proxy.UiProxyModelContext.ProxyModel;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Strings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UiProxyModelValidatorImpl implements UiProxyModelValidator
{

  private final StringResource strRes;

  @Autowired
  UiProxyModelValidatorImpl(StringResource strRes) {
    this.strRes = strRes;
  }

  @Override
  public void validate(ProxyModel proxy) throws ValidationException {
    List<String> errors = new ArrayList<>();
    // Kept apart from the required-field errors because it is added after the joined list instead
    // of inside it.
    String portValidationMessage = null;

    if (proxy.proxyIsEnabled()) {
      if (Strings.isNullOrEmpty(proxy.getHost())) {
        errors.add(strRes.getString("proxy.validation.host.required"));
      }

      Optional<Integer> port = proxy.getPort();
      if (port.isPresent()) {
        // Accepts only the TCP port range 1 to 65535, so 0 or 70000 produces the invalid-port
        // message.
        if (port.get() < 1 || port.get() > 65535) {
          portValidationMessage = strRes.getString("proxy.validation.port.invalid");
        }
      } else {
        errors.add(strRes.getString("proxy.validation.port.required"));
      }

      if (proxy.isAuthenticationRequired()) {
          if (!proxy.getUserName().isPresent()) {
            errors.add(strRes.getString("proxy.validation.username.required"));
          }
          Optional<String> password = proxy.getPassword();
          // An absent password passes; only a present but empty one is reported.
          if (password.isPresent() && password.get().isEmpty()) {
            errors.add(strRes.getString("proxy.validation.password.required"));
          }
      }
    }

     if (!errors.isEmpty() || portValidationMessage != null) {
      StringBuilder sb = new StringBuilder();
      // Builds an "A, B <last> C" list: entries are separated by commas, and the localized "last"
      // word goes before the final entry. With three errors, i=0 appends ", ", i=1 appends the
      // last word and i=2 appends nothing. A single error is written alone.
      for (int i=0; i < errors.size(); i++) {
        sb.append(errors.get(i));
        if (errors.size() > 1) {
          if (i == errors.size() - 2) {
            sb.append(" ").append(strRes.getString("proxy.validation.message.last")).append( " ");
          } else if (i < errors.size()-1) {
            sb.append(", ");
          }
        }
      }
      if (portValidationMessage != null) {
        if (sb.length() > 0) { sb.append(", ").append(System.lineSeparator()); }
        sb.append(portValidationMessage);
      }
      // The template wraps the message only when there were required-field errors; a port-only
      // problem is thrown as its plain message.
      throw new ValidationException(errors.size() > 0 ?
          MessageFormat.format(strRes.getString("proxy.validation.message"), sb.toString()) : sb.toString());
    }
  }
}
