// Audio recorder for the views that call startRecord(view), stopRecord() and cancelRecord() through
// executeJs. On stop, the recording goes to the view's @ClientCallable audioReturn(dataUrl); a
// refused microphone or another failure goes to errorReturn(message) where the view has it.
window.audioRecorder = { recorder: null, chunks: [], view: null, cancelled: false };

window.startRecord = function (view) {
  const state = window.audioRecorder;
  state.view = view;
  state.chunks = [];
  state.cancelled = false;
  navigator.mediaDevices.getUserMedia({ audio: true }).then((stream) => {
    const Recorder = window.OpusMediaRecorder && !window.MediaRecorder ? window.OpusMediaRecorder : window.MediaRecorder;
    state.recorder = new Recorder(stream);
    state.recorder.ondataavailable = (e) => state.chunks.push(e.data);
    state.recorder.onstop = () => {
      stream.getTracks().forEach((t) => t.stop());
      if (state.cancelled || state.chunks.length === 0) {
        return;
      }
      const reader = new FileReader();
      reader.onloadend = () => state.view.$server.audioReturn(reader.result);
      reader.readAsDataURL(new Blob(state.chunks, { type: state.chunks[0].type || 'audio/ogg' }));
    };
    state.recorder.start();
  }).catch((err) => {
    if (view.$server.errorReturn) {
      view.$server.errorReturn(String(err));
    }
  });
};

window.stopRecord = function () {
  const state = window.audioRecorder;
  if (state.recorder && state.recorder.state !== 'inactive') {
    state.recorder.stop();
  }
};

window.cancelRecord = function () {
  const state = window.audioRecorder;
  state.cancelled = true;
  window.stopRecord();
};
