/*
 * Asks to set a named service's ECI group number to the given number.
 */
package com.garridor.migration.infrastructure.vo.mogicbase;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ModifyEciGroupNumberReq {
    private final String serviceName;
    private final int number;
}
