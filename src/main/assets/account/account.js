// Portal da conta: cada formulário chama AccountBridge.request com sua ação e mostra a resposta.
(function () {
  var pending = {};
  var nextId = 1;

  function call(action, body, done) {
    var id = nextId++;
    pending[id] = done;
    window.BelraRixAccount.request(String(id), action, JSON.stringify(body || {}));
  }

  // Chamado pelo app: belrarixReceive(id, resultado, mensagem de erro, código).
  window.belrarixReceive = function (id, result, error, code) {
    var done = pending[id];
    delete pending[id];
    if (done) done(result, error, code);
  };

  function show(out, result, error, code) {
    out.className = error ? 'out error' : 'out';
    out.textContent = error ? error + (code ? ' (' + code + ')' : '') : JSON.stringify(result, null, 2);
  }

  function fields(form) {
    var body = {};
    Array.prototype.forEach.call(form.querySelectorAll('input, textarea'), function (input) {
      if (input.type === 'checkbox') body[input.name] = input.checked;
      else if (input.type === 'number') { if (input.value !== '') body[input.name] = Number(input.value); }
      else body[input.name] = input.value;
    });
    return body;
  }

  Array.prototype.forEach.call(document.querySelectorAll('form[data-action]'), function (form) {
    form.addEventListener('submit', function (event) {
      event.preventDefault();
      var body = fields(form);
      var action = form.dataset.action;
      if (form.dataset.id) { action += '&id=' + body[form.dataset.id]; body = {}; }
      var out = form.parentNode.querySelector('.out');
      out.textContent = '…';
      call(action, body, function (result, error, code) { show(out, result, error, code); });
    });
  });

  window.addEventListener('error', function (event) {
    call('diagnostic-report', { message: String(event.message), stack: (event.filename || '') + ':' + (event.lineno || 0), stage: 'account-ui' }, function () {});
  });

  call('boot', {}, function (result, error, code) {
    show(document.getElementById('boot-out'), result, error, code);
    if (result && result.open_vpn) {
      var vpn = document.getElementById('vpn');
      vpn.className = 'open';
      vpn.scrollIntoView();
    }
  });
})();
