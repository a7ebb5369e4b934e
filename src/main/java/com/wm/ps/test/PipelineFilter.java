package com.wm.ps.test;

import com.wm.data.IData;

/**
 * WmTestSuite users can create a class to implement this interface for use when testing pipeline-type services, to
 * ignore specified fields from the pipeline.
 *
 */
public interface PipelineFilter {
  /**
   * Filter the output of a service.
   *
   * @param fullServiceName - the full name of the service to execute
   * @param pipeline - the execution pipeline for the service in question
   */
  public void filterServiceOutput(String fullServiceName, IData pipeline);

  /**
   * Filter the expected output of a service.
   *
   * @param fullServiceName - the full name of the service to execute
   * @param pipeline - the execution pipeline for the service in question
   */
  public void filterServiceExpectedOutput(String fullServiceName, IData pipeline);

  /**
   * Filter the input pipeline for a service.
   *
   * @param fullServiceName - the full name of the service to execute
   * @param pipeline - the execution pipeline for the service in question
   */
  public void filterServiceInput(String fullServiceName, IData pipeline);

  /**
   * Filter the documented IData parameters for a mock service.
   *
   * @param fullServiceName - the full name of the service to execute
   * @param mockName - the mock name
   * @param partyName - the name of the parameter set
   * @param pipeline - the execution pipeline for the service in question
   */
  public void filterMockServiceParameters(String fullServiceName, String mockName, String partyName, IData pipeline);

  /**
   * Filter the pipeline for a mock service.
   *
   * @param fullServiceName - the full name of the service to execute
   * @param mockName - the mock name
   * @param pipeline - the execution pipeline for the mocked service
   */
  public void filterMockPipeline(String fullServiceName, String mockName, IData pipeline);
}
