// Page inspector: run before each control-name lookup, it installs window.formInspector, which
// the scripts of ControlNameHelper call. Control C matches an element whose id or name, ignoring
// case, is C or vC, either one may follow "span_" (the read-only rendering), and web-component prefixes ("W" and four digits) may come first, and for a row R >= 1 the name ends in "_" and R
// in four digits.
window.formInspector = {
    nameMatcher: function (control, row) {
        var escaped = control.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
        var rowSuffix = row >= 1 ? '_' + ('000' + row).slice(-4) : '';
        return new RegExp('^(?:W\\d{4})*(span_)?(?:W\\d{4})*v?' + escaped + rowSuffix + '$', 'i');
    },

    // The element whose id is webComponent, or the document; null when there is no such element.
    root: function (webComponent) {
        return webComponent ? document.getElementById(webComponent) : document;
    },

    find: function (selector, control, row, webComponent, describe) {
        var root = this.root(webComponent);
        if (!root)
            return [];
        var matcher = this.nameMatcher(control, row);
        var results = [];
        root.querySelectorAll(selector).forEach(function (element) {
            var match = matcher.exec(element.id) || matcher.exec(element.getAttribute('name') || '');
            if (match)
                results.push(describe(element, !!match[1]));
        });
        return results;
    },

    // Value: the value of a form field, the text of anything else. Enabled: neither disabled
    // nor read-only.
    findControls: function (control, row, webComponent) {
        return this.find('[id],[name]', control, row, webComponent, function (element, readOnly) {
            var isField = /^(input|select|textarea)$/i.test(element.tagName);
            return {
                Id: element.id,
                Value: isField ? element.value : element.innerText,
                Rows: -1,
                Enabled: !readOnly && !element.disabled && !element.readOnly
            };
        });
    },

    // Rows: for a table, its body rows that hold cells; for a smart or canvas grid, its cells.
    findTables: function (control, row, webComponent) {
        return this.find('table,[data-gx-smarttable],[data-gx-canvas]', control, row, webComponent, function (element) {
            var rows = 0;
            if (element.tagName.toLowerCase() !== 'table') {
                rows = element.children.length;
            } else {
                Array.prototype.forEach.call(element.tBodies, function (body) {
                    Array.prototype.forEach.call(body.rows, function (tableRow) {
                        if (tableRow.querySelector(':scope > td'))
                            rows++;
                    });
                });
            }
            return {Id: element.id, Value: element.innerText, Rows: rows, Enabled: !element.disabled};
        });
    },

    // The lines of the visible elements whose class holds ErrorViewer.
    getDisplayedMessages: function () {
        var selector = '[class*="ErrorViewer"]';
        var messages = [];
        document.querySelectorAll(selector).forEach(function (viewer) {
            var nested = viewer.parentElement && viewer.parentElement.closest(selector);
            if (nested || viewer.getClientRects().length === 0)
                return;
            viewer.innerText.split('\n').forEach(function (line) {
                if (line.trim())
                    messages.push(line.trim());
            });
        });
        return messages;
    }
};
