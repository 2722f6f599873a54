package com.garridor.migration.domain.entity;

/**
 * Without Lombok annotations these fields get no generated accessors.
 */
public class ScalingRecord extends Operation {
    private int oldMachineNum;
    private int newMachineNum;
    private int backlog;
    private int thruput;
}
