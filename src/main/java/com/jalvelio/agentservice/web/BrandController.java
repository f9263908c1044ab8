/*
 * Serves GET /brand by copying the injected brand information into a DTO on each request.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.dto.brand.BrandInformationDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/brand")
public class BrandController {

    /**
     * Set once by the constructor and only read afterwards.
     */
    private BrandInformation brandInformation;

    @Autowired
    public BrandController(BrandInformation brandInformation) {
        this.brandInformation = brandInformation;
    }

    @RequestMapping(method = RequestMethod.GET)
    public BrandInformationDTO getBrandInformation() {
        return modelToDTO(brandInformation);
    }

    /**
     * Passes six brand fields to the DTO constructor in the order it takes them: id, name, long
     * name, contact email, reply-to email and home page.
     */
    private BrandInformationDTO modelToDTO(BrandInformation brandInformation) {
        return new BrandInformationDTO(
                brandInformation.getBrandId(),
                brandInformation.getBrandName(),
                brandInformation.getBrandLongName(),
                brandInformation.getContactEmail(),
                brandInformation.getReplyToEmail(),
                brandInformation.getHomePage());
    }

}
