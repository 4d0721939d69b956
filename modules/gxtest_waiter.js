// Run on every poll of the page wait: true once the page has finished loading.
return document.readyState === 'complete';
