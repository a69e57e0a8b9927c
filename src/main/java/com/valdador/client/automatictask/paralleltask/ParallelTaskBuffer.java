package com.valdador.client.automatictask.paralleltask;

import java.util.ArrayList;
import java.util.List;

/** The work of the executors of parallel tasks, kept as JSON in a process variable until it is merged. */
public class ParallelTaskBuffer {

    private List<Executor> executors = new ArrayList<Executor>();

    public List<Executor> getExecutors() {
        return executors;
    }

    public void setExecutors(List<Executor> executors) {
        this.executors = executors;
    }
}
