/*
 * Names the service whose ECI group number is being asked for.
 */
package com.garridor.migration.infrastructure.vo.mogicbase;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class EciGroupNumberReq {
    private final String serviceName;
}
