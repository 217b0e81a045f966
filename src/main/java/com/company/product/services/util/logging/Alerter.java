package com.company.product.services.util.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/** Reports problems that the platform's operators should see. */
@Component("AlerterMain")
public class Alerter {

	private static final Log LOG = LogFactory.getLog(Alerter.class);

	public void error(String message) {
		LOG.error(message);
	}
}
