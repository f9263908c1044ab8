window.onload = function() {
  // The spec's address comes from the service's swagger-config (/api/v1/v3/api-docs/swagger-config).
  window.ui = SwaggerUIBundle({
    configUrl: "../v3/api-docs/swagger-config",
    dom_id: '#swagger-ui',
    deepLinking: true,
    presets: [
      SwaggerUIBundle.presets.apis,
      SwaggerUIStandalonePreset
    ],
    plugins: [
      SwaggerUIBundle.plugins.DownloadUrl
    ],
    layout: "StandaloneLayout"
  });
};
