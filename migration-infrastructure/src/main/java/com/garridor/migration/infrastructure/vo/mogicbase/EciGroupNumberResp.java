/*
 * Holds the single number of an ECI group number answer.
 */
package com.garridor.migration.infrastructure.vo.mogicbase;

import lombok.Data;

@Data
public class EciGroupNumberResp {
    private int number;
}
