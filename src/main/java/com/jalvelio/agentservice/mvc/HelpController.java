/*
 * Handles GET requests for any path under /lang or /help. It fills the model with brand details
 * and an operating-system-plus-edition string, then returns the request URI. The operating system
 * and edition are computed once in the constructor, while brand information is read again on every
 * request.
 */
package com.jalvelio.agentservice.mvc;

import com.jalvelio.agentframework.core.ClientEditionService;
import com.jalvelio.agentservice.brand.BrandSettingsService;
import com.jalvelio.common.brand.BrandInformationModel;
import com.jalvelio.util.os.OperatingSystem;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.text.WordUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/lang", "/help"})
public class HelpController {

    private BrandSettingsService brandSettingsService;
    private ClientEditionService clientEditionService;
    private final String operatingSystem;
    private final String clientEdition;

    @Autowired
    public HelpController(BrandSettingsService brandSettingsService, ClientEditionService clientEditionService) {
        Preconditions.checkNotNull(brandSettingsService, "brandSettingsService");
        Preconditions.checkNotNull(clientEditionService, "clientEditionService");
        this.brandSettingsService = brandSettingsService;
        this.clientEditionService = clientEditionService;
        // capitalizeFully lowercases the enum name and then capitalizes each word; for example,
        // WINDOWS becomes "Windows".
        operatingSystem = WordUtils.capitalizeFully(OperatingSystem.local().name());
        // The edition is read once here, so an edition change after construction is not reflected
        // in later responses.
        clientEdition = this.clientEditionService.getEdition().toString();
    }

    @RequestMapping(value="/**", method = RequestMethod.GET)
    public String helpPage (HttpServletRequest request, Model modelMap) {

        // Brand information is fetched per request, so brand changes show up without rebuilding
        // the controller.
        BrandInformationModel brandInformation = brandSettingsService.getBrandInformation();
        modelMap.addAttribute("brandLongName", brandInformation.getBrandLongName());
        modelMap.addAttribute("brandName", brandInformation.getBrandName());
        modelMap.addAttribute("contactEmail", brandInformation.getContactEmail());
        modelMap.addAttribute("homePage", brandInformation.getHomePage());
        // The two values are joined with no separator, so the attribute is the capitalized OS name
        // immediately followed by the edition string.
        modelMap.addAttribute("osAndEdition", operatingSystem + clientEdition);

        return request.getRequestURI();
    }

}
